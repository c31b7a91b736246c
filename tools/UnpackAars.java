import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * java tools/UnpackAars.java --in DIR --out DIR --classes DIR
 *   --in       folder of *.aar files (maven-dependency-plugin:copy output)
 *   --out      each AAR unpacked to OUT/<file name without .aar>/ (AndroidManifest.xml, res/, R.txt, classes.jar, ...)
 *   --classes  the content of every classes.jar and libs/*.jar merged into this folder (first copy of a class wins;
 *              META-INF/services files are concatenated). Skips all work when the set of AARs is unchanged.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path in = Paths.get(opt.get("in")), out = Paths.get(opt.get("out")), classes = Paths.get(opt.get("classes"));
        long t0 = System.currentTimeMillis();
        List<Path> aars;
        try (Stream<Path> s = Files.list(in)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        StringBuilder stampText = new StringBuilder();
        for (Path a : aars) stampText.append(a.getFileName()).append(' ').append(Files.size(a)).append('\n');
        Path stamp = out.resolve(".stamp");
        if (Files.exists(stamp) && Files.isDirectory(classes) && Files.readString(stamp).equals(stampText.toString())) {
            System.out.println("UnpackAars: " + aars.size() + " AARs unchanged, nothing to do");
            return;
        }
        deleteTree(out);
        deleteTree(classes);
        Files.createDirectories(classes);
        int nClasses = 0, dups = 0;
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = out.resolve(name);
            List<Path> jars = new ArrayList<>();
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (e.isDirectory()) continue;
                    Path t = dir.resolve(e.getName()).normalize();
                    if (!t.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                    Files.createDirectories(t.getParent());
                    try (InputStream is = z.getInputStream(e)) { Files.copy(is, t, StandardCopyOption.REPLACE_EXISTING); }
                    if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) jars.add(t);
                }
            }
            for (Path j : jars) try (ZipFile z = new ZipFile(j.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                            || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                    byte[] b;
                    try (InputStream is = z.getInputStream(e)) { b = is.readAllBytes(); }
                    if (n.startsWith("META-INF/services/")) { services.computeIfAbsent(n, k -> new ByteArrayOutputStream()).write(b); services.get(n).write('\n'); continue; }
                    Path t = classes.resolve(n).normalize();
                    if (!t.startsWith(classes)) throw new IOException("bad entry " + n);
                    if (Files.exists(t)) { dups++; continue; }
                    Files.createDirectories(t.getParent());
                    Files.write(t, b);
                    if (n.endsWith(".class")) nClasses++;
                }
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> e : services.entrySet()) {
            Path t = classes.resolve(e.getKey());
            Files.createDirectories(t.getParent());
            Files.write(t, e.getValue().toByteArray());
        }
        Files.writeString(stamp, stampText.toString());
        System.out.printf("UnpackAars: %d AARs -> %s, %d classes -> %s (%d duplicate entries skipped), %d ms%n",
                aars.size(), out, nClasses, classes, dups, System.currentTimeMillis() - t0);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
