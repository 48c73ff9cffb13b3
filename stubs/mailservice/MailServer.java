// Stand-in for the app's mail service (exchange2017_postal.php and api/send.php): a local HTTP server
// that writes each mail it would send, and each event log it receives, as a file into an outbox folder.
package mailservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MailServer {

    private final Gson gson = new Gson();
    private final Path outbox;
    private HttpServer server;

    public MailServer(Path outbox) {
        this.outbox = outbox;
    }

    /** Starts on the given port (0: a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        Files.createDirectories(outbox);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/exchange2017_postal.php", this::handle);
        server.createContext("/api/send.php", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            String path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            if (path.equals("/exchange2017_postal.php")) {
                // The drawn event: one mail per person, to whom they give (_to, _to_mail) and that person's wishes.
                JsonArray persons = body.getAsJsonArray("_persons");
                for (JsonElement p : persons) {
                    JsonObject giver = p.getAsJsonObject();
                    JsonArray wishes = null;
                    for (JsonElement r : persons)
                        if (str(r.getAsJsonObject(), "_email").equals(str(giver, "_to_mail")))
                            wishes = r.getAsJsonObject().getAsJsonArray("_gifts");
                    mail(str(giver, "_email"), str(giver, "_name"), str(giver, "_to"), wishes, body);
                }
                answer.addProperty("sent", persons.size());
            } else if (query.equals("action=resend")) {
                // ResendEmail: _email is the recipient, _name the giver, _to the receiver, _gifts the receiver's wishes.
                mail(str(body, "_email"), str(body, "_name"), str(body, "_to"), body.getAsJsonArray("_gifts"), body);
                answer.addProperty("sent", 1);
            } else if (query.equals("action=log")) {
                write("log-", ".json", gson.toJson(body));
            } else {
                code = 404;
            }
            answer.addProperty("status", code == 200 ? "ok" : "unknown request");
        } catch (Exception e) {
            code = 500;
            answer.addProperty("status", "error");
            answer.addProperty("message", String.valueOf(e));
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Event fields are read from e, which is the Event JSON (draw) or the ResendEmail JSON (same keys). */
    private void mail(String to, String name, String giveTo, JsonArray wishes, JsonObject e) throws IOException {
        StringBuilder m = new StringBuilder();
        m.append("To: ").append(to).append('\n');
        m.append("Subject: ").append(str(e, "_title")).append(" - your gift exchange\n\n");
        m.append("Hello ").append(name).append(",\n\n");
        m.append("You give a gift to: ").append(giveTo).append('\n');
        if (wishes != null && wishes.size() > 0) {
            m.append(giveTo).append(" wishes for:\n");
            for (JsonElement w : wishes)
                m.append(" - ").append(w.getAsString()).append('\n');
        }
        Date when = e.has("_when") ? gson.fromJson(e.get("_when"), Date.class) : null;
        m.append('\n');
        m.append("Event: ").append(str(e, "_title")).append('\n');
        m.append("Details: ").append(str(e, "_details")).append('\n');
        m.append("Date: ").append(when == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(when)).append('\n');
        m.append("Hour: ").append(String.format("%d:%02d", e.get("_hour").getAsInt(), e.get("_minute").getAsInt())).append('\n');
        m.append("Place: ").append(str(e, "_location")).append('\n');
        m.append("Price range: ").append(e.get("_minPrice").getAsDouble()).append(" - ").append(e.get("_maxPrice").getAsDouble()).append('\n');
        write("mail-", ".txt", m.toString());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private void write(String prefix, String suffix, String text) throws IOException {
        Files.write(Files.createTempFile(outbox, prefix, suffix), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Args: port outbox-folder. */
    public static void main(String[] args) throws IOException {
        int port = new MailServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Mail service stand-in at http://127.0.0.1:" + port + "/ , outbox " + args[1]);
    }
}
