// Build step run by Maven in generate-sources (java tools/AndroidBuild.java <basedir>):
// 1. copies the source files that sources.list names, and the stand-ins under stubs/, into target/generated-sources/app;
// 2. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs into target/test-classes);
// 3. copies each library's res/ with the rewrites Debian's aapt (v1) needs, and compiles the app's and the
//    libraries' resources with aapt into target/aapt/resources.ap_ and R.java files in target/generated-sources/r.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Set by main before any step runs: base is the project folder from the first argument, target
     * its target folder.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        copySources();
        // Test AARs pass no resource holder, so only their classes are unpacked; their manifests
        // and res folders are skipped.
        unpackClasses(target.resolve("aar/test"), target.resolve("test-classes"), null);
        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Slot 0 gets each main library's res folder and slot 1 each manifest package; this pass
        // also fills macros, which runAapt needs.
        unpackClasses(target.resolve("aar/main"), target.resolve("classes"), new Object[]{libRes, packages});
        runAapt(libRes, packages);
    }

    static void copySources() throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("generated-sources/app");
        deleteTree(out);
        for (String line : Files.readAllLines(base.resolve("sources.list"))) {
            // Text from # on is dropped, so "a/B.kt # note" gives "a/B.kt"; a line may name a
            // folder, whose files are all copied.
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            Path p = src.resolve(line);
            if (!Files.exists(p)) throw new IOException("sources.list names a missing file: " + line);
            copyFiles(src, p, out);
        }
        Path stubs = base.resolve("stubs");
        // Stubs are copied last with replacement, so a stub at the same relative path as an app
        // source overwrites it.
        if (Files.isDirectory(stubs)) copyFiles(stubs, stubs, out);
    }

    /** Copies every file below start (a file or a folder) to out, at its path relative to root. */
    static void copyFiles(Path root, Path start, Path out) throws IOException {
        try (Stream<Path> s = Files.walk(start)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = out.resolve(root.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void unpackClasses(Path aarDir, Path classes, Object[] res) throws IOException {
        if (!Files.isDirectory(aarDir)) return;
        List<Path> aars;
        // Sorted, so a class found in two AARs ends up as the later one's copy, and res folders
        // are listed in name order.
        try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(e), classes);
                    } else if (res != null && n.equals("AndroidManifest.xml")) {
                        // The package comes from a regex on the raw manifest text, first match
                        // only; a manifest with none adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                        if (m.find()) ((Set<String>) res[1]).add(m.group(1));
                    }
                }
                if (res != null) {
                    // Named after the AAR and cleared, so files from an earlier run do not mix in.
                    Path dir = target.resolve("aar-res/" + name);
                    deleteTree(dir);
                    boolean any = false;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (!n.startsWith("res/") || e.isDirectory()) continue;
                        String folder = n.split("/")[1];
                        Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                        // Folders with a -vNN qualifier of 30 or more are dropped, so values-v31
                        // is skipped while values-v21 is kept.
                        if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                        Path to = dir.resolve(n.substring(4));
                        Files.createDirectories(to.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten, as UTF-8; images and other files are copied byte
                        // for byte.
                        if (n.endsWith(".xml")) data = rewrite(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(to, data);
                        any = true;
                    }
                    // A library whose res entries were all skipped or absent is not handed to
                    // aapt.
                    if (any) ((List<Path>) res[0]).add(dir);
                }
            }
        }
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // && binds tighter than ||: directories are skipped, and so are META-INF entries
            // except services and .kotlin_module files, so META-INF/MANIFEST.MF is dropped.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")
                    && !e.getName().endsWith(".kotlin_module")) continue;
            Path to = classes.resolve(e.getName());
            Files.createDirectories(to.getParent());
            Files.copy(z, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Shared by all libraries: filled by rewrite during unpacking and read by runAapt; a macro
     * defined twice keeps the value read last.
     */
    static final Map<String, String> macros = new HashMap<>();

    // Rewrites of library resources that aapt v1 against the API-29 framework rejects.
    static String rewrite(String xml) {
        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        // Definitions were recorded above; references are inlined in runAapt once every file has
        // been read.
        xml = xml.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // The lStar attribute declaration becomes a local float attribute, and the next line
        // removes every android:lStar usage.
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // The format is dropped from declarations of android: attributes, whether it follows the
        // name or, on the next line, precedes it.
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        // A percentage dimen turns into a fraction item: <dimen name="w">50%</dimen> becomes <item
        // type="dimen" format="fraction" name="w">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        return xml;
    }

    static void runAapt(List<Path> libRes, Set<String> packages) throws Exception {
        // Inline @macro/x references now that every macro is known.
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_]+)");
        for (Path dir : libRes) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String xml = Files.readString(f);
                    if (!xml.contains("@macro/")) continue;
                    Matcher m = ref.matcher(xml);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
                    m.appendTail(sb);
                    Files.writeString(f, sb.toString());
                }
            }
        }
        List<Path> ordered = new ArrayList<>();
        Path appRes = base.resolve("src/main/res");
        // aapt lets the first -S folder holding a resource win, so the app's res comes first, then
        // material, preference and appcompat libraries, then the rest.
        if (Files.isDirectory(appRes)) ordered.add(appRes);
        for (String first : new String[]{"material", "preference", "appcompat"})
            for (Path p : libRes) if (p.getFileName().toString().contains("." + first + "-") || p.getFileName().toString().contains("." + first + "." + first))
                if (!ordered.contains(p)) ordered.add(p);
        for (Path p : libRes) if (!ordered.contains(p)) ordered.add(p);
        // Every @+id name declared up front, so that forward @id references resolve.
        Set<String> ids = new TreeSet<>();
        // Collected from every folder, the app's included, into a sorted set, so each id name
        // appears once in ids.xml.
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
        for (Path dir : ordered) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = plusId.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        Path idsDir = target.resolve("aapt/ids-res/values");
        Files.createDirectories(idsDir);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsDir.resolve("ids.xml"), sb.append("</resources>\n").toString());
        // The parent ids-res folder, which holds values/ids.xml, is added last as a resource
        // folder.
        ordered.add(idsDir.getParent());

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> extra = new ArrayList<>(packages);
        // Each library package plus two app packages gets its own R class in gen, joined with
        // colons for --extra-packages.
        extra.addAll(Arrays.asList("com.torrofen.printservice", "com.torrofen.printhand.rendering"));
        // -m writes R.java under package folders, -f overwrites output, and --auto-add-overlay
        // lets later -S folders add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("aapt/resources.ap_").toString()));
        for (Path p : ordered) { cmd.add("-S"); cmd.add(p.toString()); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", extra));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt failed");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before their folder.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
