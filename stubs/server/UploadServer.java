/*
 * Stand-in for the app's upload server, to try the app and for the tests. It takes a
 * multipart/form-data POST on any path, saves it in a new numbered folder under the given folder
 * (each file under its file name, the other fields in fields.txt as name=value lines) and answers
 * with what it saved.
 * Run: java stubs/server/UploadServer.java [port, 8080] [folder, uploads]
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File(args.length > 1 ? args[1] : "uploads");
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int at = type.indexOf("boundary=");
            StringBuilder saved = new StringBuilder();
            if (at >= 0) {
                File folder = new File(root, String.valueOf(count.incrementAndGet()));
                folder.mkdirs();
                // Latin-1 keeps every byte as one char, so the file bytes come back unchanged.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                StringBuilder fields = new StringBuilder();
                for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
                    int end = part.indexOf("\r\n\r\n");
                    if (end < 0) continue;
                    String head = utf8(part.substring(0, end));
                    String content = part.substring(end + 4, part.length() - 2);
                    Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
                    Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                    if (fileName.find()) {
                        File file = new File(folder, new File(fileName.group(1)).getName());
                        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                        saved.append(file.getPath()).append('\n');
                    } else if (name.find()) {
                        fields.append(name.group(1)).append('=').append(utf8(content)).append('\n');
                    }
                }
                File fieldsFile = new File(folder, "fields.txt");
                Files.write(fieldsFile.toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
                saved.append(fieldsFile.getPath()).append('\n').append(fields);
            }
            byte[] answer = saved.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(at >= 0 ? 200 : 400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + port + "/, saving in " + root);
    }

    static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
