/*
 * Stand-in server routes of part app-screens: the PDF documents the PDF viewer fetches. Each
 * document is drawn as a PDF from data/app-screens/documents.json (its title and one page per text),
 * so the page count and text come from the server's data.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class AppScreenRoutes {

    private AppScreenRoutes() {
    }

    static void install(StubServer server) {
        server.route("/documents/", AppScreenRoutes::document);
    }

    private static StubServer.Response document(StubServer.Request r) throws IOException {
        String name = new File(r.path).getName().replaceFirst("\\.pdf$", "");
        File file = new File(new File(StubServer.dataDir(), "app-screens"), "documents.json");
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!all.has(name)) {
            return StubServer.Response.json("{\"errorCode\":\"404\",\"errorMsg\":\"No document " + name + "\"}");
        }
        List<String> pages = new ArrayList<>();
        for (JsonElement page : all.getAsJsonObject(name).getAsJsonArray("pages")) {
            pages.add(page.getAsString());
        }
        return new StubServer.Response(200, "application/pdf", pdf(all.getAsJsonObject(name).get("title").getAsString(), pages));
    }

    /** A minimal PDF 1.4 file: catalog, page tree, one page with one line of text per entry. */
    static byte[] pdf(String title, List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Title (" + escape(title) + ") >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>");
            String text = "BT /F1 18 Tf 72 770 Td (" + escape(pages.get(i)) + ") Tj ET";
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
