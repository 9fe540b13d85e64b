/*
 * Stand-in for the upload server behind AppUrl.UPLOAD_URL, which can't be had here. It takes the
 * multipart POST the app sends, stores the "Filedata" file under a new name in its folder and
 * answers JSON: success true, the stored file's fullurl and the form fields it got; a POST with
 * no file answers success false with a message. The app reaches it through the JVM's proxy
 * settings (http.proxyHost / http.proxyPort). Start: see README.md.
 */
package upload;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploadServer extends NanoHTTPD {
    private static final String[] FIELDS = {"contentype", "filetype", "uniqueimage", "vr360"};

    private final File folder;

    public UploadServer(int port, File folder) {
        super(port);
        this.folder = folder;
    }

    @Override
    public Response serve(IHTTPSession session) {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, List<String>> params = session.getParameters();
            String upload = files.get("Filedata");
            if (upload == null) {
                reply.put("success", false).put("message", "no file");
            } else {
                String name = params.get("Filedata").get(0);
                File stored = new File(folder, UUID.randomUUID() + name.substring(Math.max(0, name.lastIndexOf('.'))));
                Files.copy(new File(upload).toPath(), stored.toPath());
                reply.put("success", true).put("fullurl", "http://" + session.getHeaders().get("host") + "/" + stored.getName());
                for (String field : FIELDS) {
                    if (params.containsKey(field)) {
                        reply.put(field, params.get(field).get(0));
                    }
                }
            }
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        folder.mkdirs();
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, folder);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("upload server on port " + server.getListeningPort() + ", storing in " + folder.getAbsolutePath());
    }
}
