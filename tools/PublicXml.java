/*
 * Builds an aapt public.xml that pins resource ids taken from R.java sources. The resource names
 * come from the app's res folder, each AAR's res folder and each AAR's R.txt. The defined map
 * links each R-style type/field key to the real resource name, and main pins only the R.java
 * fields found in it. Output is sorted by id and declares id items ahead of the public entries.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Writes a values/public.xml that pins every resource the app's res/ or the unpacked AARs define
 * to the id that the committed R.java files give it, so that aapt keeps those ids.
 * Types 0x01 and 0x03 are written swapped (aapt1 insists that type 0x01 is attr; ArscTypeSwap
 * swaps them back afterwards).
 *
 * usage: java tools/PublicXml.java OUT.xml APP_RES AAR_DIR R.java...
 */
public class PublicXml {
    /**
     * Group 1 is the tag, group 3 is the name, and groups 2 and 4 hold the attributes on either
     * side of the name.
     */
    static final Pattern NAMED = Pattern.compile("<(string|color|dimen|style|bool|integer|attr|declare-styleable|plurals|array|string-array|integer-array|drawable|item)\\b([^>]*?)name=\"([^\"]+)\"([^>]*)>");
    static final Pattern TYPE = Pattern.compile("type=\"(\\w+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    /** (type/field name) -> real resource name, for everything a res/ folder defines */
    static void defined(Path res, Map<String, String> out) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.sorted().collect(Collectors.toList())) {
                // The configuration qualifier is dropped, so drawable-hdpi becomes drawable and
                // values-zh becomes values.
                String type = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.collect(Collectors.toList())) {
                        String name = f.getFileName().toString();
                        // Files that are not XML give empty text, so only their file name counts
                        // and no @+id scan finds anything.
                        String txt = name.endsWith(".xml") ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
                        if (type.equals("values")) {
                            Matcher m = NAMED.matcher(txt);
                            while (m.find()) {
                                String t = m.group(1);
                                // An item tag takes its type from its type attribute and is
                                // skipped when it has none.
                                if (t.equals("item")) {
                                    Matcher tm = TYPE.matcher(m.group(2) + m.group(4));
                                    if (!tm.find()) continue;
                                    t = tm.group(1);
                                }
                                t = t.equals("string-array") || t.equals("integer-array") ? "array"
                                        : t.equals("declare-styleable") ? "styleable" : t;
                                // R fields turn dots into underscores, so the style Theme.App is
                                // keyed style/Theme_App. Because of putIfAbsent, the first folder
                                // in sorted order wins.
                                out.putIfAbsent(t + "/" + m.group(3).replace('.', '_'), m.group(3));
                            }
                        } else {
                            // The suffix is stripped twice, so btn.9.png becomes btn and icon.png
                            // becomes icon.
                            String n = name.replaceAll("\\.9\\.png$", "").replaceAll("\\.[^.]*$", "");
                            out.putIfAbsent(type + "/" + n, n);
                        }
                        Matcher id = NEW_ID.matcher(txt);
                        while (id.find()) out.putIfAbsent("id/" + id.group(1), id.group(1));
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> defined = new HashMap<>();
        defined(Paths.get(args[1]), defined);
        // listFiles gives null when AAR_DIR is not a directory, and then no AARs are read.
        File[] aars = new File(args[2]).listFiles();
        for (File aar : aars == null ? new File[0] : aars) {
            defined(aar.toPath().resolve("res"), defined);
            File rtxt = new File(aar, "R.txt");
            if (!rtxt.exists()) continue;
            for (String line : Files.readAllLines(rtxt.toPath())) {
                String[] p = line.split(" ");
                // Only lines of the form "int type name value" count; int[] styleable lines fail
                // the p[0] check.
                if (p.length >= 3 && p[0].equals("int")) defined.putIfAbsent(p[1] + "/" + p[2], p[2]);
            }
        }
        // A class body ends at a closing brace indented four spaces on its own line.
        Pattern cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
        Pattern field = Pattern.compile("public static (?:final )?int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
        TreeMap<Long, String[]> pins = new TreeMap<>();
        for (int i = 3; i < args.length; i++) {
            Matcher c = cls.matcher(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
            while (c.find()) {
                // Styleable fields are skipped.
                if (c.group(1).equals("styleable")) continue;
                Matcher f = field.matcher(c.group(2));
                while (f.find()) {
                    String real = defined.get(c.group(1) + "/" + f.group(1));
                    if (real == null) continue;
                    // The mask makes the id unsigned 32-bit, so a negative decimal becomes 0x7f...
                    long v = Long.decode(f.group(2)) & 0xffffffffL;
                    long t = (v >> 16) & 0xff;
                    // XOR with 2 swaps type 1 and type 3, so 0x7f010005 becomes 0x7f030005.
                    if (t == 1 || t == 3) v = (v & 0xff00ffffL) | ((t ^ 2) << 16);
                    // The TreeMap keeps ids in ascending order, and a repeated id keeps its last
                    // entry.
                    pins.put(v, new String[] {c.group(1), real});
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // aapt1 checks public entries before it collects the @+id/ of layouts: declare the ids too
        pins.values().stream().filter(p -> p[0].equals("id"))
                .forEach(p -> sb.append("    <item type=\"id\" name=\"").append(p[1]).append("\" />\n"));
        pins.forEach((v, p) -> sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", p[0], p[1], v)));
        Path out = Paths.get(args[0]);
        Files.createDirectories(out.getParent());
        Files.write(out, sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
