/*
 * Prepares the Android resources and library classes that a plain Maven and Robolectric build
 * needs to compile and test the app. main holds a file lock on the target folder and calls
 * prepare, which runs fixed stages that share the target/android work folder. The stages are:
 * unpack and fix the AARs (skipped while the stamp file matches the AAR lists), collect each
 * library's symbols from its R.txt, link everything with aapt2, then turn the linked R.txt into R
 * classes and write the Robolectric properties. The second stage finds the zips made in the first
 * by the folder name unpack derives, so the two must agree. Every outside step is an aapt2
 * process, and a non-zero exit stops the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android build step, run by Maven (exec-maven-plugin, generate-sources) as a single-file program:
 *   java tools/PrepareAndroid.java <target dir> <generated R dir> <generated test_config dir>
 * from the project root. It reads the AAR lists written by maven-dependency-plugin
 * (<target>/aars-runtime.txt, <target>/aars-test.txt), then
 *  - when that list changed: unpacks each AAR, copies its classes.jar and libs/*.jar into
 *    target/classes (test-only AARs into target/test-classes), makes the AAR resources linkable by Debian's aapt2 against framework-res.apk (API 29):
 *    inlines and drops <macro>s, drops res folders qualified -v30 and higher, removes android:
 *    attributes the framework lacks from declare-styleables, and compiles them;
 *  - compiles src/main/res, links them with the manifest and src/main/assets into
 *    target/android/resources.ap_, writing the app R (final ids) and R.txt;
 *  - writes an R.java for each library package from its AAR's R.txt with the linked values;
 *  - writes com/android/tools/test_config.properties for Robolectric.
 */
public class PrepareAndroid {
    /**
     * Used both as the aapt2 link include (-I) and as the source of public attr names in
     * frameworkAttrs.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.fenvidex.phone2crm";
    /**
     * Made absolute because it is written into test_config.properties, where a relative path would
     * depend on the reader's working directory.
     */
    static final Path MANIFEST = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
    /**
     * Relative, like APP_ASSETS, so the program must run from the project root.
     */
    static final Path APP_RES = Paths.get("src/main/res");
    static final Path APP_ASSETS = Paths.get("src/main/assets");

    /**
     * Example: "values-night-v31" matches with 31 and is deleted by fixResources; "values-v21"
     * matches with 21 and is kept; "values" does not match.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile(".*-v(\\d+)$");
    /**
     * Lazy, and without DOTALL, so it matches only a macro written on one line; the leading \s*
     * also removes the indentation and line break before it.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Only matches the self-closing form with nothing after the name; an attr that has a format or
     * children is never removed.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"\\s*/>");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path genR = Paths.get(args[1]).toAbsolutePath();
        Path testConfig = Paths.get(args[2]).toAbsolutePath();
        // Holds everything derived from the AARs and the link; the whole folder is deleted
        // whenever the AAR lists change.
        Path work = target.resolve("android");
        // Must exist before the lock file can be created in it.
        Files.createDirectories(target);
        // Several builds may share this folder at once: one runs this step at a time.
        try (FileChannel lockFile = FileChannel.open(target.resolve("android.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockFile.lock()) {
            prepare(target, work, genR, testConfig);
        }
    }

    static void prepare(Path target, Path work, Path genR, Path testConfig) throws Exception {
        List<Path> runtimeAars = readList(target.resolve("aars-runtime.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR listed for both runtime and test is treated only as runtime, so its classes go
        // into classes and are unpacked once.
        testAars.removeAll(runtimeAars);

        // The AARs are unpacked, fixed and compiled again only when the dependencies changed.
        Path stamp = work.resolve("aars.done");
        // Both lists as text; any change of path, order or set (a new version in a file name, say)
        // differs from the stamp and forces a rebuild.
        String aarList = runtimeAars + "\n" + testAars;
        if (!Files.exists(stamp) || !read(stamp).equals(aarList)) {
            deleteTree(work);
            Files.createDirectories(work.resolve("aars"));
            // Runs aapt2 dump, so this costs a process only when the AARs are rebuilt.
            Set<String> frameworkAttrs = frameworkAttrs();
            for (Path aar : runtimeAars) {
                Path res = unpack(aar, work.resolve("aars"), target.resolve("classes")).resolve("res");
                // AARs without resource files get no zip, so the collecting loop below skips them.
                if (hasFiles(res)) {
                    fixResources(res, frameworkAttrs);
                    // The zip lies beside the unpacked folder, e.g. work/aars/core-1.0 gives
                    // work/aars/core-1.0.zip.
                    compile(res, Paths.get(res.getParent() + ".zip"));
                }
            }
            // Test-only AARs contribute classes only; their resources are never compiled or
            // linked.
            for (Path aar : testAars) unpack(aar, work.resolve("aars"), target.resolve("test-classes"));
            // Written last, so a failure above leaves no matching stamp and the next run redoes
            // the whole stage.
            Files.write(stamp, aarList.getBytes(StandardCharsets.UTF_8));
        }

        List<Path> compiled = new ArrayList<>();        // library resource zips, in resolution order
        Map<String, Set<String>> librarySymbols = new LinkedHashMap<>();  // package -> "type name"
        for (Path aar : runtimeAars) {
            // Must derive the same folder name as unpack does, or the zip and R.txt are not found.
            Path dir = work.resolve("aars").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            if (Files.exists(Paths.get(dir + ".zip"))) compiled.add(Paths.get(dir + ".zip"));
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt)) {
                Matcher m = PACKAGE.matcher(read(dir.resolve("AndroidManifest.xml")));
                // The find result is not checked, so a manifest without package= makes m.group
                // throw IllegalStateException.
                m.find();
                // AARs that share a package merge their symbols into one set.
                Set<String> names = librarySymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
                for (String line : Files.readAllLines(rTxt)) {
                    String[] f = line.split(" ");
                    // An R.txt line such as "int drawable ic_x 0x7f080001" gives the key "drawable
                    // ic_x"; lines with fewer than three fields are skipped.
                    if (f.length >= 3) names.add(f[1] + " " + f[2]);
                }
            }
        }

        // Link: libraries last one first (earlier ones win), the app's own resources last (win over all).
        List<String> link = new ArrayList<>(Arrays.asList("aapt2", "link",
                "-o", work.resolve("resources.ap_").toString(), "-I", FRAMEWORK,
                "--manifest", MANIFEST.toString(), "--auto-add-overlay",
                "--java", work.resolve("r").toString(), "--output-text-symbols", work.resolve("R.txt").toString()));
        if (hasFiles(APP_ASSETS)) link.addAll(Arrays.asList("-A", APP_ASSETS.toString()));
        // aapt2 lets a later -R override an earlier one, so the list [a, b, c] becomes -R c -R b
        // -R a and a's value wins.
        for (int i = compiled.size() - 1; i >= 0; i--) link.addAll(Arrays.asList("-R", compiled.get(i).toString()));
        if (hasFiles(APP_RES)) {
            // Removes the previous archive so that compile writes a fresh one; the app's resources
            // are recompiled on every run, unlike the AARs.
            deleteTree(work.resolve("app.zip"));
            link.addAll(Arrays.asList("-R", compile(APP_RES, work.resolve("app.zip")).toString()));
        }
        run(link);
        Path appR = Paths.get(APP_PACKAGE.replace('.', '/'), "R.java");
        Files.createDirectories(genR.resolve(appR).getParent());
        // aapt2 writes R.java under package folders in work/r; it is copied only when it changed,
        // so javac sees no new source otherwise.
        writeIfChanged(genR.resolve(appR), read(work.resolve("r").resolve(appR)));

        Map<String, String[]> linked = new HashMap<>();  // "type name" -> {java type, value}
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            // The limit of 4 keeps an array value whole: "int[] styleable Foo { 0x7f010001,
            // 0x7f010002 }" gives the key "styleable Foo" and {"int[]", "{ 0x7f010001, 0x7f010002
            // }"}.
            String[] f = line.split(" ", 4);
            linked.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
        }
        for (Map.Entry<String, Set<String>> e : librarySymbols.entrySet()) {
            // The app's own package is skipped because its R was already taken from aapt2 above.
            if (!e.getKey().equals(APP_PACKAGE)) writeLibraryR(genR, e.getKey(), e.getValue(), linked);
        }

        Path props = testConfig.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        writeIfChanged(props, "android_merged_manifest=" + MANIFEST + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Unzips the AAR into its own folder and copies the classes of its jars into classesDir. */
    static Path unpack(Path aar, Path into, Path classesDir) throws IOException {
        Path dir = into.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        // ZipInputStream closes the stream it wraps when unzip finishes, so no stream is left open
        // here.
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        // Added without a check; a missing classes.jar is skipped at the copy below.
        jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // All AARs share one classes folder, and REPLACE_EXISTING lets a later jar overwrite
            // an entry with the same name.
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classesDir);
        }
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Folders are created as files need them, and skipping MANIFEST.MF keeps jar
                // manifests out of the class folder.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose name climbs out with ../ is refused rather than written outside
                // dir.
                if (!out.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                Files.createDirectories(out.getParent());
                // Copies only the current entry, since the zip stream ends at the entry's end.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Makes a library's res/ linkable by aapt2 10 against framework-res.apk (API 29). */
    static void fixResources(Path res, Set<String> frameworkAttrs) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.collect(Collectors.toList());
        }
        for (Path d : dirs) {
            Matcher m = VERSION_QUALIFIER.matcher(d.getFileName().toString());
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // <macro> values (material 1.9+) are inlined where used; their declarations dropped.
        Map<String, String> macros = new HashMap<>();
        // The first pass collects macros from every file before any reference is replaced, because
        // a reference may sit in another file than its declaration.
        for (Path p : xmls) {
            String text = read(p);
            if (!text.contains("<macro ")) continue;
            Matcher m = MACRO.matcher(text);
            while (m.find()) macros.put(m.group(1), m.group(2));
            Files.write(p, m.replaceAll("").getBytes(StandardCharsets.UTF_8));
        }
        for (Path p : xmls) {
            String text = read(p);
            String fixed = text;
            // Repeats until nothing changes: if macro a's value is "@macro/b", the first pass
            // gives "@macro/b" and the second gives b's value.
            for (String before = null; !fixed.equals(before); ) {  // a macro's value may name a macro
                before = fixed;
                // A reference to a macro no file declares makes macros.get return null, and
                // quoteReplacement then throws NullPointerException.
                fixed = MACRO_REF.matcher(fixed).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            }
            // <attr name="android:x"/> in a declare-styleable, where the framework has no attr x.
            if (fixed.contains("<attr name=\"android:")) {
                // A framework without a public lStar attr loses <attr name="android:lStar"/>, and
                // writeLibraryR later maps the index of that name.
                fixed = ANDROID_ATTR.matcher(fixed).replaceAll(
                        r -> frameworkAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
            }
            // Unchanged files keep their time stamp.
            if (!fixed.equals(text)) Files.write(p, fixed.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The public attrs of framework-res.apk. */
    static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt2", "dump", "resources", FRAMEWORK)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("resource 0x\\w+ attr/(\\w+) PUBLIC")
                .matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // An empty set is also a failure, since every framework attr would then be stripped.
        if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt2 dump failed");
        return attrs;
    }

    static Path compile(Path res, Path zip) throws Exception {
        // Compiles the whole folder into one zip of flat files, which the link takes with -R.
        run(Arrays.asList("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString()));
        return zip;
    }

    /**
     * R.java of a library package that has resources: the names of its AAR's R.txt with the linked ids, arrays and indexes.
     * A styleable index X_android_y whose attr was removed takes the index of X_y (androidx.core's
     * ColorStateListItem_android_lStar); other names the linked table lacks are left out.
     */
    static void writeLibraryR(Path genR, String pkg, Set<String> names, Map<String, String[]> linked)
            throws IOException {
        Map<String, StringBuilder> classes = new LinkedHashMap<>();
        for (String typeName : names) {
            String[] tn = typeName.split(" ");
            String[] v = linked.get(typeName);
            // Example: a missing "styleable ColorStateListItem_android_lStar" is looked up as
            // "styleable ColorStateListItem_lStar"; replace changes every "_android_" in the key.
            if (v == null && tn[1].contains("_android_")) v = linked.get(typeName.replace("_android_", "_"));
            if (v == null) continue;
            // Writes a line such as "public static final int ic_x = 0x7f080001;"; for int[] the
            // linked "{ ... }" text is a valid array initializer.
            classes.computeIfAbsent(tn[0], k -> new StringBuilder()).append("        public static final ")
                    .append(v[0]).append(' ').append(tn[1]).append(" = ").append(v[1]).append(";\n");
        }
        // No R.java is written for a package none of whose names were linked.
        if (classes.isEmpty()) return;
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
            java.append("    public static final class ").append(c.getKey()).append(" {\n")
                    .append(c.getValue()).append("    }\n");
        }
        java.append("}\n");
        Path file = genR.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        writeIfChanged(file, java.toString());
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO puts aapt2's output and errors in the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static List<Path> readList(Path file) throws IOException {
        String text = read(file).trim();
        List<Path> list = new ArrayList<>();
        // The lists are split on the platform path separator; an empty or blank file gives an
        // empty list.
        if (!text.isEmpty()) for (String s : text.split(java.io.File.pathSeparator)) list.add(Paths.get(s));
        return list;
    }

    static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files count, so a tree of empty folders is treated as having nothing.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /** Keeps the file's time stamp when nothing changed, so the compiler has nothing new to do. */
    static void writeIfChanged(Path p, String text) throws IOException {
        if (Files.exists(p) && read(p).equals(text)) return;
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorted in reverse so children are deleted before their folders; a single file is
            // deleted the same way.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
