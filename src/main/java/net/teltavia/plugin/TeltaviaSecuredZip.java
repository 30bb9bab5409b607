package net.teltavia.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that creates and extracts password-protected zip files.
 */
public class TeltaviaSecuredZip extends CordovaPlugin {
    
   /**
    * Overwritten on every execute call before that call's result is sent to it.
    */
   CallbackContext globalcallbackContext;
   String zip_password;
   String destination_file;
   Context ctx;
   JSONObject request;
    
   @Override
   public boolean execute(String action, JSONArray data, final CallbackContext callbackContext)throws JSONException {
           globalcallbackContext = callbackContext;
       switch(action) {
           case "secureZipFile":
                ctx = cordova.getActivity().getApplicationContext();
               
                    // The argument arrives as a JSON string rather than an object, so it is parsed
                    // again. A missing key throws JSONException out of execute before any plugin
                    // result is sent.
                    request = new JSONObject(data.getString(0));
                    String file = request.getString("filePath");
                    zip_password = request.getString("password");
                    destination_file = request.getString("fileDestination");
                                    
                                    boolean zipped = secureZip(file, destination_file, zip_password);
                                    JSONObject obj = new JSONObject();
                                    addProperty(obj, "zipping", zipped ? "success" : "error");
                                    // The status follows the boolean, so the JS error callback
                                    // gets {zipping: error}. keepCallback leaves the callback
                                    // registered after this single result.
                                    PluginResult result1 = new PluginResult(zipped ? PluginResult.Status.OK : PluginResult.Status.ERROR, obj);
                                    result1.setKeepCallback(true);
                                    globalcallbackContext.sendPluginResult(result1);
                   return true;
               
           // Same request shape as zipping; only the operation and the result key differ.
           case "secureUnzipFile":
                   request = new JSONObject(data.getString(0));
                    String file_unzip = request.getString("filePath");
                    zip_password = request.getString("password");
                    destination_file = request.getString("fileDestination");
                   boolean unzipped = secureUnzip(file_unzip, destination_file, zip_password);
                    JSONObject obj1 = new JSONObject();
                    addProperty(obj1, "unzipping", unzipped ? "success" : "error");
                    PluginResult result2 = new PluginResult(unzipped ? PluginResult.Status.OK : PluginResult.Status.ERROR, obj1);
                    result2.setKeepCallback(true);
                    globalcallbackContext.sendPluginResult(result2);
                   return true;
           // Returning false tells Cordova the action is not handled by this plugin.
           default:
                   return false;
       }

   }

   /**
    * Returns true when pack completes and false when it throws ZipException; other runtime
    * exceptions still propagate to execute.
    */
   public boolean secureZip(String src_file, String dest_file, String password)  {
        Zipper pack_unpack = new Zipper(password);
        try {
            pack_unpack.pack(src_file, dest_file);
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public boolean secureUnzip(String src_file, String dest_file, String password)  {
        Zipper pack_unpack = new Zipper(password);
        try {
            pack_unpack.unpack(src_file, dest_file);
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
     /**
     * Add a property to a JSON object
     *
     * @param jo
     *        a JSON object
     * @param key
     *        a key to add
     * @param value
     *        a value to add
     */
    private void addProperty(JSONObject jo, String key, Object value) {
        // A failing put is swallowed, so the key is simply absent. A null value is stored as
        // JSONObject.NULL so the key still appears.
        try
        {
            if (value == null)
            {
                jo.put(key, JSONObject.NULL);
            }
            else
            {
                jo.put(key, value);
            }
        }
        catch (JSONException e)
        {
        }
    }
    /**
     * Holds the password for a single pack or unpack; secureZip and secureUnzip create a fresh
     * instance per request.
     */
    private class Zipper{

        public Zipper(String password) {
            this.password = password;
        }

        private String password;
        private static final String EXTENSION = "lap";

        /**
         * Extracts zip file to given location
         * @param sourceZipFilePath
         * @param extractedZipFilePath
         * @throws ZipException
         */
       
        public void unpack(String sourceZipFilePath, String extractedZipFilePath) throws ZipException {
            Log.d("File to unzip: ", sourceZipFilePath.replace("file://", ""));
            Log.d("Destination file: ", extractedZipFilePath.replace("file://", ""));
            ZipFile zipFile = new ZipFile(sourceZipFilePath.replace("file://", ""));
            // The password is only applied to encrypted archives, so an unencrypted zip extracts
            // whatever password was sent.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            // All entries are checked before extractAll runs, so an archive with one escaping
            // entry writes nothing.
            checkEntries(zipFile, extractedZipFilePath.replace("file://", ""));
            zipFile.extractAll(extractedZipFilePath.replace("file://", ""));
        }

        /**
         * Ensures every entry of the archive resolves inside the destination folder
         * @param zipFile
         * @param destPath
         * @throws ZipException
         */
        private void checkEntries(ZipFile zipFile, String destPath) throws ZipException {
            try {
                // Canonical paths resolve .. and symlinks. For example, with base /data/out, entry
                // ../x resolves to /data/x; that neither equals the base nor starts with
                // /data/out/, so the check throws. The trailing separator in prefix stops
                // /data/output from passing as inside /data/out.
                String base = new File(destPath).getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                for (Object o : zipFile.getFileHeaders()) {
                    String name = ((FileHeader) o).getFileName();
                    String target = new File(base, name).getCanonicalPath();
                    if (!target.equals(base) && !target.startsWith(prefix)) {
                        throw new ZipException("Entry is outside of the target directory: " + name);
                    }
                }
            } catch (IOException e) {
                // I/O errors from canonicalization are rethrown as ZipException, so secureUnzip
                // reports them as false.
                throw new ZipException(e.getMessage());
            }
        }

        /**
         * Compresses the given file into an encrypted zip file at the given destination,
         * replacing any existing file there.
         * @param src
         * @param dest
         * @throws ZipException
         */
        public void pack(String src, String dest) throws ZipException {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            // highest deflate level
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
            parameters.setEncryptFiles(true);
            // AES-256 zip encryption, keyed by the same password used for unpacking.
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);

            // Remove any previous archive
            File f = new File(dest.replace("file://", ""));
            // Deleting first means the archive holds only this file instead of being added to an
            // old archive; the result of delete is not checked.
            f.delete();
            Log.d("File to zip: ", src.replace("file://", ""));
            Log.d("Destination file: ", dest.replace("file://", ""));
            // The ZipFile only names the destination; addFile below creates the archive there.
            ZipFile zipFile = new ZipFile(dest.replace("file://", ""));
            File fileToAdd =  new File(src.replace("file://", ""));

            // Zip.
            zipFile.addFile(fileToAdd, parameters);
        }

       
    }
}
