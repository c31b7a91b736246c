import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Builds the Android resources of a Maven-built Android library with Debian's aapt (v1):
 *   1. copies the res/ folder of every unpacked AAR (one folder per AAR under --aars) to --out/res/,
 *      rewriting what aapt v1 + the API-29 framework-res.apk cannot read (see patch* below);
 *   2. runs one `aapt package` over the app's res + all library res (app first = highest priority),
 *      writing R.java for the app package and for every library package whose classes use their own R,
 *      and the binary resource package --out/resources.ap_ that Robolectric loads;
 *   3. renames the placeholder styleable fields back (Foo_fwstub_lStar -> Foo_android_lStar) and strips
 *      aapt's javadoc from the R.java files (57 MB -> 13 MB for 22 packages).
 * Writes --out/aapt-command.txt, aapt.log, patch-report.txt; skips all work when its inputs are unchanged.
 * Options: --aars DIR --manifest FILE --res DIR --package NAME --framework APK [--aapt aapt] --out DIR
 *          [--raw REGEX: copy the res/ of matching AAR folders unpatched] [--aapt-args "..."]
 *          [--extra-packages a.b:c.d: more packages that get an R.java (aapt keeps only one --extra-packages)]
 * Run with the JDK's single-file launcher: java tools/AndroidRes.java --aars ... (no compilation step).
 */
public class AndroidRes {
    static Map<String, String> opt = new HashMap<>();
    static Set<String> fwPublic = new HashSet<>();          // "attr/theme", "color/white", ...
    static Map<String, String> macros = new LinkedHashMap<>(); // name -> value
    static SortedSet<String> stubAttrs = new TreeSet<>();    // framework attrs newer than the -I jar, used in styleables
    static Map<String, Integer> stats = new TreeMap<>();
    static Map<String, Map<String, Integer>> perAar = new TreeMap<>();
    static String currentAar = "?";

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path aars = Paths.get(req("aars")), out = Paths.get(req("out"));
        Path manifest = Paths.get(req("manifest")), appRes = Paths.get(req("res"));
        String fw = req("framework"), aapt = opt.getOrDefault("aapt", "aapt");
        String appPackage = req("package");

        long t0 = System.currentTimeMillis();
        // up to date? (same tool version, same arguments, same AAR set, same app res/ and manifest)
        StringBuilder st = new StringBuilder("AndroidRes v6 ").append(String.join(" ", args)).append('\n'); // bump when this file changes
        Path aarStamp = aars.resolve(".stamp");
        st.append(Files.exists(aarStamp) ? read(aarStamp) : "no-aar-stamp").append('\n');
        List<Path> inputs = new ArrayList<>(List.of(manifest));
        if (Files.isDirectory(appRes)) try (Stream<Path> w = Files.walk(appRes)) { w.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
        for (Path f : inputs) st.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        String stamp = st.toString();
        Path stampFile = out.resolve(".stamp");
        if (Files.exists(stampFile) && Files.exists(out.resolve("resources.ap_")) && read(stampFile).equals(stamp)) {
            System.out.println("AndroidRes: inputs unchanged, " + out + " is up to date");
            return;
        }
        Files.deleteIfExists(stampFile);
        deleteTree(out.resolve("res"));
        deleteTree(out.resolve("r"));
        Files.createDirectories(out.resolve("r"));
        loadFrameworkPublic(aapt, fw);

        List<Path> aarDirs;
        try (Stream<Path> s = Files.list(aars)) { aarDirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        Map<Path, String> pkgOf = new LinkedHashMap<>();
        for (Path d : aarDirs) {
            Path m = d.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(read(m));
                if (mm.find()) pkgOf.put(d, mm.group(1));
            }
        }
        // pass 1: aapt2 <macro>s of all libraries
        for (Path d : aarDirs) { currentAar = d.getFileName().toString(); for (Path f : valuesFiles(d.resolve("res"))) collectMacros(read(f)); }
        // pass 2: patched copies
        List<Path> libRes = new ArrayList<>();
        for (Path d : aarDirs) {
            Path res = d.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path dst = out.resolve("res").resolve(d.getFileName());
            currentAar = d.getFileName().toString();
            if (opt.containsKey("raw") && currentAar.matches(opt.get("raw"))) copyRaw(res, dst); // for checking what an AAR needs
            else copyPatched(res, dst);
            libRes.add(dst);
        }
        if (!stubAttrs.isEmpty()) {
            Path stub = out.resolve("res/_fwstubs/values/fwstubs.xml");
            Files.createDirectories(stub.getParent());
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String a : stubAttrs) sb.append("  <attr name=\"fwstub_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            write(stub, sb.append("</resources>\n").toString());
            libRes.add(stub.getParent().getParent());
        }
        // R packages: every library package whose classes reference <package>/R$...
        Set<String> libPkgs = new HashSet<>(pkgOf.values());
        SortedSet<String> rPkgs = new TreeSet<>();
        Pattern rRef = Pattern.compile("([A-Za-z0-9_]+(?:/[A-Za-z0-9_]+)*)/R\\$[a-z]+");
        for (Path d : aarDirs) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
            if (Files.isDirectory(d.resolve("libs"))) try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path j : jars) try (ZipFile z = new ZipFile(j.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (!e.getName().endsWith(".class")) continue;
                    String s = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
                    Matcher m = rRef.matcher(s);
                    while (m.find()) { String p = m.group(1).replace('/', '.'); if (libPkgs.contains(p)) rPkgs.add(p); }
                }
            }
        }
        if (opt.containsKey("extra-packages")) rPkgs.addAll(List.of(opt.get("extra-packages").split(":")));
        rPkgs.remove(appPackage);

        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", fw, "-J", out.resolve("r").toString(),
                "-F", out.resolve("resources.ap_").toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (!rPkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPkgs)); }
        String extra = opt.get("aapt-args");
        if (extra != null && !extra.isBlank()) cmd.addAll(Arrays.asList(extra.trim().split("\\s+")));
        Files.createDirectories(out);
        write(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        write(out.resolve("aapt.log"), log);
        if (rc != 0) {
            System.err.println(log);
            throw new RuntimeException("aapt failed (" + rc + "), see " + out.resolve("aapt.log"));
        }
        // Foo_fwstub_lStar -> Foo_android_lStar (the name the library classes were compiled against)
        int renamed = 0;
        try (Stream<Path> s = Files.walk(out.resolve("r"))) {
            for (Path f : s.filter(x -> x.toString().endsWith("R.java")).collect(Collectors.toList())) {
                String src = read(f), nsrc = src.replaceAll("(\\w)_fwstub_(\\w+)", "$1_android_$2");
                if (!src.equals(nsrc)) renamed++;
                // aapt's javadoc is 3/4 of the 22 x 2.5 MB of R.java that kotlinc and javac must parse
                nsrc = Pattern.compile("/\\*\\*.*?\\*/\\s*", Pattern.DOTALL).matcher(nsrc).replaceAll("");
                write(f, nsrc);
            }
        }
        StringBuilder rep = new StringBuilder("# rewrites applied to each AAR's res/ so that aapt v1 (API-29 framework-res.apk) accepts it\n");
        for (Map.Entry<String, Map<String, Integer>> e : perAar.entrySet()) rep.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        write(out.resolve("patch-report.txt"), rep.toString());
        write(stampFile, stamp);
        System.out.printf("AndroidRes: %d AARs, %d res dirs, R for %s + %s, stub attrs %s, patches %s, %d ms%n",
                aarDirs.size(), libRes.size(), appPackage, rPkgs, stubAttrs, stats, System.currentTimeMillis() - t0);
    }

    static String req(String k) { String v = opt.get(k); if (v == null) throw new IllegalArgumentException("missing --" + k); return v; }

    static void loadFrameworkPublic(String aapt, String fw) throws Exception {
        Process p = new ProcessBuilder(aapt, "dump", "resources", fw).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:]+): flags=0x([0-9a-f]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = spec.matcher(line);
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) fwPublic.add(m.group(1) + "/" + m.group(2));
            }
        }
        if (p.waitFor() != 0 || fwPublic.isEmpty()) throw new RuntimeException("could not read " + fw);
    }

    static List<Path> valuesFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    static void collectMacros(String s) { Matcher m = MACRO.matcher(s); while (m.find()) { macros.put(m.group(1), m.group(2).trim()); count("macros-defined"); } }

    static String expandMacros(String s) {
        if (!s.contains("@macro/")) return s;
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = macros.get(m.group(1));
                if (v == null) throw new RuntimeException("unknown macro " + m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        count("macro-refs-expanded");
        return s;
    }

    static void copyPatched(Path src, Path dst) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path t = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
                String dir = f.getParent().getFileName().toString();
                String xml = read(f);
                write(t, dir.startsWith("values") ? patchValues(xml) : patchXmlFile(xml));
            }
        }
    }

    static void copyRaw(Path src, Path dst) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path t = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Is "@android:type/name", "?android:attr/name" or "?android:name" unknown to the -I framework-res.apk? */
    static boolean unknownFwRef(String v) {
        Matcher m = FWREF.matcher(v);
        while (m.find()) {
            String type = m.group(2) != null ? m.group(2) : "attr";
            if (!fwPublic.contains(type + "/" + m.group(3))) return true;
        }
        return false;
    }
    static final Pattern FWREF = Pattern.compile("([@?])\\*?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)");

    static String patchValues(String s) {
        String o = s;
        // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
        s = replaceCounting(s, Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>"), m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>", "id-tags");
        s = replaceCounting(s, Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>"), m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>", "id-tags");
        // aapt2 <macro>: removed here, @macro/ references are expanded below
        s = replaceCounting(s, MACRO, m -> "", "macros-removed");
        s = expandMacros(s);
        // aapt2 accepts a fraction in <dimen>; aapt v1 only as an explicitly formatted item
        s = replaceCounting(s, Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>"), m -> "<item name=\"" + m.group(1) + "\" type=\"dimen\" format=\"fraction\">" + m.group(2) + "</item>", "fraction-dimens");
        // <attr name="android:x" format="..."> re-declares a framework attr inside a styleable: aapt v1 rejects it
        s = replaceCounting(s, Pattern.compile("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")"), m -> m.group(1) + m.group(2), "android-attr-format");
        s = replaceCounting(s, Pattern.compile("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\""), m -> m.group(1), "android-attr-format");
        // styleable entries for framework attrs newer than the -I jar: placeholder attr, field renamed back in R.java
        s = replaceCounting(s, Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>"), m -> {
            if (fwPublic.contains("attr/" + m.group(1))) return m.group(0);
            stubAttrs.add(m.group(1));
            count("fw-attr-stubbed:" + m.group(1));
            return "<attr name=\"fwstub_" + m.group(1) + "\"/>";
        }, null);
        // style items for framework attrs the -I jar lacks, or whose value names a framework resource it lacks
        s = replaceCounting(s, Pattern.compile("<item\\s+name=\"([^\"]+)\"\\s*(?:/>|>(.*?)</item>)", Pattern.DOTALL), m -> {
            String n = m.group(1), v = m.group(2) == null ? "" : m.group(2);
            boolean bad = (n.startsWith("android:") && !fwPublic.contains("attr/" + n.substring(8))) || unknownFwRef(v);
            if (bad) { count("style-items-dropped:" + n); return ""; }
            return m.group(0);
        }, null);
        // plain resources (<color>, <dimen>, <style parent=...>, ...) whose value names a framework resource the -I jar lacks
        s = replaceCounting(s, Pattern.compile("<(color|dimen|integer|bool|string|drawable|item)\\s+([^>]*?)>([^<]*)</\\1>"), m -> {
            if (!unknownFwRef(m.group(3))) return m.group(0);
            count("values-replaced-" + m.group(1) + (m.group(3).contains("@android:color/system_") ? "-system_*" : ":" + m.group(3).trim()));
            String fallback = m.group(1).equals("color") ? FALLBACK_COLOR : m.group(1).equals("dimen") ? "0dp" : m.group(1).equals("integer") ? "0" : m.group(1).equals("bool") ? "false" : "@null";
            return "<" + m.group(1) + " " + m.group(2) + ">" + fallback + "</" + m.group(1) + ">";
        }, null);
        s = replaceCounting(s, Pattern.compile("(<style\\s+[^>]*?parent=\")([^\"]+)(\")"), m -> unknownFwRef(m.group(2)) ? m.group(1) + m.group(3) : m.group(0), null);
        if (!s.equals(o)) count("values-files-patched");
        return s;
    }

    /** stands in for framework colors newer than the -I jar (the API-31 dynamic palette @android:color/system_*) */
    static final String FALLBACK_COLOR = "#FF808080";
    static final Pattern XML_ATTR = Pattern.compile("\\s(android:[A-Za-z0-9_]+)=\"([^\"]*)\"");
    static String patchXmlFile(String s) {
        String o = s;
        s = expandMacros(s);
        // aapt2 accepts forward references "@id/x" to ids declared later with "@+id/x"; aapt v1 does not
        s = replaceCounting(s, Pattern.compile("=\"@id/"), m -> "=\"@+id/", "id-refs-to-plus-id");
        // attributes android:x="..." that the -I jar lacks, or whose value names a framework resource it lacks
        s = replaceCounting(s, XML_ATTR, m -> {
            String n = m.group(1).substring(8);
            if (!fwPublic.contains("attr/" + n)) { count("xml-attrs-dropped:" + n); return ""; }
            if (unknownFwRef(m.group(2))) {
                // e.g. android:color="@android:color/system_accent1_600" (API 31) in color-v31/*.xml: keep the <item> valid
                if (n.equals("color")) { count("xml-color-values-replaced"); return " android:color=\"" + FALLBACK_COLOR + "\""; }
                count("xml-attrs-dropped-value:" + m.group(2)); return "";
            }
            return m.group(0);
        }, null);
        if (!s.equals(o)) count("xml-files-patched");
        return s;
    }

    interface Fn { String apply(Matcher m); }
    static String replaceCounting(String s, Pattern p, Fn fn, String counter) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        boolean any = false;
        while (m.find()) {
            String r = fn.apply(m);
            if (!r.equals(m.group(0))) { any = true; if (counter != null) count(counter); }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        if (!any) return s;
        m.appendTail(sb);
        return sb.toString();
    }

    static void count(String k) {
        stats.merge(k, 1, Integer::sum);
        if (!k.endsWith("-files-patched")) perAar.computeIfAbsent(currentAar, x -> new TreeMap<>()).merge(k, 1, Integer::sum);
    }
    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }
    static void write(Path p, String s) throws IOException { Files.createDirectories(p.getParent()); Files.write(p, s.getBytes(StandardCharsets.UTF_8)); }
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
