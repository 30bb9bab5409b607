package net.teltavia.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DFUUpdate {

    private String token;
    private String fileId;
    private DFUConfig config;

    /**
     * Checked exceptions are rewrapped with their message and their own cause, not with the
     * exception itself. A DFUUpdateException passes through unchanged.
     */
    public DFUUpdate(DFUConfig config) throws DFUUpdateException {
        this.config = config;
        try {
            this.setTokenByPost();
        } catch (MalformedURLException|UnsupportedEncodingException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (IOException|ParseException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        }
    }

    public String getToken() {
        return token;
    }

    public String getFileId() {
        return fileId;
    }

    private String getRootUrl() {
        return this.config.getProtocol()+"://"+this.config.getHost()+":"+this.config.getPort()+"/api/dfu/v"+this.config.getApiVersion();
    }

    private void setTokenByPost() throws ProtocolException, MalformedURLException, UnsupportedEncodingException, IOException, ParseException, DFUUpdateException {
        String url = this.getRootUrl()+"/token";
        final JSONObject tokenObject = new JSONObject();
        // The body becomes {"date": "yyyy-MM-ddTHH:mm:ss"} in the device's default time zone, with
        // no offset.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final DateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");
        final Date date = new Date();
        final String dateStr = dateFormat.format(date);
        final String hourStr = hourFormat.format(date);
        tokenObject.put("date", dateStr + "T" + hourStr);

        final HttpURLConnection con = this.createConnection(url, "POST");

        // The body must be written before getAnswer, because reading the input stream is what
        // completes the request and fetches the reply.
        try(OutputStream os = con.getOutputStream()) {
            final byte[] input = tokenObject.toString().getBytes("UTF-8");
            os.write(input, 0, input.length);
        }

        final JSONObject answer = this.getAnswer(con);
        // A reply without data or token gives a NullPointerException or a null token.
        final JSONObject data = (JSONObject) answer.get("data");
        this.token = (String) data.get("token");
    }

    private String getLastUpdate(String productSerie, String productType) throws DFUUpdateException {
        String url = this.getRootUrl()+"/release/"+productSerie+"/"+productType+"/latest";

        HttpURLConnection con = null;

        try {
            // This GET uses a bare connection without the JSON headers from createConnection; GET
            // is the default method.
            con = (HttpURLConnection) (new URL(url).openConnection());
        } catch (Exception e) {
            Log.e("DFUUpdate", e.getMessage(), e);
            con = null;
        }

        JSONObject answer = null;
        if (con != null) {
            try {
                Log.i("DFUUpdate", "Getting the answer");
                answer = this.getAnswer(con);
                final JSONObject data = (JSONObject) answer.get("data");
                final JSONObject release = (JSONObject) data.get("release");
                final String fileId = (String) release.get("file_id");
                Log.i("DFUUpdate", "Got the file id : "+fileId);
            } catch (IOException|ParseException e) {
                Log.e("DFUUpdate", e.getMessage(), e);
                throw new DFUUpdateException(e.getMessage(), e.getCause());
            }
        } else {
            Log.e("DFUUpdate", "Connection is null");
        }

        // json-simple parses integers as Long, hence the cast. fileId changes only when the body's
        // code is 200; otherwise the value from an earlier call, or null, is returned.
        if (answer!=null && HttpURLConnection.HTTP_OK == (Long)answer.get("code")) {
            final JSONObject data = (JSONObject) answer.get("data");
            final JSONObject release = (JSONObject) data.get("release");
            this.fileId = (String)release.get("file_id");
        }

        return this.fileId;
    }

    /**
     * Output is enabled so a body can be written. Every failure is converted to
     * DFUUpdateException.
     */
    private HttpURLConnection createConnection(String urlString, String method) throws DFUUpdateException {
        HttpURLConnection con;

        try {
            final URL url = new URL(urlString);
            con = (HttpURLConnection)url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod(method);
        } catch (MalformedURLException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (ProtocolException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (IOException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        }

        return con;
    }

    private JSONObject getAnswer(HttpURLConnection con) throws IOException, ParseException, DFUUpdateException {
        final StringBuilder result = new StringBuilder();
        // The body is read line by line and rejoined with newlines, so the parser sees the
        // complete JSON text.
        final BufferedReader http_in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String inputLine;
        Log.i("DFUUpdate", "Start reading answer");
        while ((inputLine = http_in.readLine()) != null) {
            result.append(inputLine);
            result.append("\n");
        }
        http_in.close();
        Log.i("DFUUpdate", "Finishing reading answer");
        final int code = con.getResponseCode();
        Log.i("DFUUpdate", "Got the response code : "+code);
        final JSONParser jsonParser = new JSONParser();
        final JSONObject answer = (JSONObject)jsonParser.parse(result.toString());

        // The exception text uses the code and data.message from the body, for example "Error 404
        // : not found".
        if (code != HttpURLConnection.HTTP_OK) {
            final JSONObject data = (JSONObject) answer.get("data");
            final String message = (String) data.get("message");

            Log.e("DFUUpdate", "Error : "+message);
            throw new DFUUpdateException("Error "+answer.get("code")+" : "+message);
        }

        Log.i("DFUUpdate", "Got the answer : "+result.toString());

        return answer;
    }

    /**
     * If no file id was ever obtained, the URL ends in /files/null.
     */
    public String getZipFileUrl(String productSerie, String productType) throws DFUUpdateException{
        final String fileId = this.getLastUpdate(productSerie, productType);
        return this.getRootUrl()+"/files/"+fileId;
    }
}
