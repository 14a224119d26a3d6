// Build step run by Maven (exec-maven-plugin): unpacks the androidx .aar files that
// maven-dependency-plugin copied, puts their classes on the class path and builds the
// resource table with Debian's aapt, which also writes the libraries' R classes.
// Usage: java tools/PrepareAndroid.java <project dir> <build dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main runs in a fixed order: unpack the main aars while collecting resource directories and
 * packages, unpack the test aars, build lstar.apk, then run aapt over the app and library
 * resources. lstar.apk must exist before the last aapt run, which includes it with -I.
 */
public class PrepareAndroid {
    /**
     * The framework resource apk is the base that -I gives aapt, so android: attributes resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]), target = Path.of(args[1]);
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Main aars feed resDirs and packages. The returned names let the test step skip aars
        // already unpacked for main.
        Set<String> mainAars = unpack(target.resolve("aars-main"), target, target.resolve("classes"), Set.of(), resDirs, packages);
        // Test aars only add classes to test-classes. Passing null collectors is harmless because
        // unpack stops at the resDirs check before touching packages.
        unpack(target.resolve("aars-test"), target, target.resolve("test-classes"), mainAars, null, null);
        // With this removed, --extra-packages names only library packages.
        packages.remove("com.example.callblocker");

        // android:lStar and android:dataExtractionRules (API 31) are unknown to Debian's API 29
        // framework-res: a tiny apk declares them.
        Path patch = target.resolve("lstar");
        Files.createDirectories(patch.resolve("res/values"));
        Files.writeString(patch.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(patch.resolve("res/values/values.xml"), "<resources>\n"
                + "  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
                + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n"
                + "  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n</resources>\n");
        // -x asks aapt for non-application resource IDs, which the fixed public IDs declared above
        // need.
        aapt(List.of("aapt", "package", "-f", "-x", "-M", patch.resolve("AndroidManifest.xml").toString(),
                "-S", patch.resolve("res").toString(), "-F", target.resolve("lstar.apk").toString()));

        Path gen = target.resolve("generated-sources/r");
        // -m with -J writes R.java files, --auto-add-overlay lets later -S directories add new
        // resources, and --non-constant-id makes the R fields non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", target.resolve("lstar.apk").toString(),
                "-S", project.resolve("src/main/res").toString()));
        // Library directories come after the app's own, and aapt lets the leftmost match win, so
        // the app's resources take precedence.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // aapt writes an R class for each listed package with the same IDs. The TreeSet makes the
        // list sorted and free of duplicates.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Files.createDirectories(gen);
        aapt(cmd);
        // The committed R.java files of these two packages are compiled instead.
        Files.deleteIfExists(gen.resolve("com/example/callblocker/R.java"));
        Files.deleteIfExists(gen.resolve("androidx/lifecycle/runtime/R.java"));
    }

    /** Unzips each aar once, copies its jars' classes into classes/, collects res dirs and packages. */
    static Set<String> unpack(Path from, Path target, Path classes, Set<String> skip,
                              List<Path> resDirs, Set<String> packages) throws IOException {
        // Every aar name goes into the result, including skipped ones. A missing directory yields
        // an empty set, so the test step then skips nothing.
        Set<String> names = new TreeSet<>();
        if (!Files.isDirectory(from)) return names;
        List<Path> aars;
        try (Stream<Path> s = Files.list(from)) {
            // Sorting fixes the order of the resource directories and of jar copying. When two
            // jars hold the same class file, the later name overwrites the earlier.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        for (Path aar : aars) {
            // For example, "core-1.2.aar" becomes "core-1.2".
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            names.add(name);
            if (skip.contains(name)) continue;
            // An existing target/aar/<name> directory is reused as is, with no unzip and no id
            // rewrite.
            Path dir = target.resolve("aar").resolve(name);
            if (!Files.isDirectory(dir)) {
                unzip(aar, dir);
                fixIds(dir.resolve("res"));
            }
            // A stamp in each classes directory marks an aar's jars as copied, so main and test
            // are tracked separately and a cleaned directory triggers copying again.
            Path stamp = classes.resolve(".unpacked-" + name);
            if (!Files.exists(stamp)) {
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) unzip(jar, classes);
                Files.writeString(stamp, "");
            }
            if (resDirs == null) continue;
            Path rTxt = dir.resolve("R.txt");
            // Only aars with a res directory and a non-empty R.txt contribute resources. Their
            // package comes from the first package="..." in the manifest, so
            // package="androidx.core" adds androidx.core.
            if (Files.isDirectory(dir.resolve("res")) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                resDirs.add(dir.resolve("res"));
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
            }
        }
        return names;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves the target directory are skipped, and so
                // are module-info.class files.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into) || e.getName().endsWith("module-info.class")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // REPLACE_EXISTING lets reruns, and a class repeated across jars, overwrite
                    // the copy already there.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt v1 can't read <id name="x"/> in values files: rewrite it as <item type="id" name="x"/>. */
    static void fixIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> values;
        try (Stream<Path> s = Files.walk(res)) {
            // Only xml files directly inside folders whose names start with "values" are
            // considered, for example values-v21/ids.xml.
            values = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path p : values) {
            String xml = Files.readString(p);
            // For example, <id name="tag" /> becomes <item type="id" name="tag"/>. Id elements
            // with other attributes or a closing tag don't match, and files are rewritten only
            // when something changed.
            String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            if (!fixed.equals(xml)) Files.writeString(p, fixed);
        }
    }

    static void aapt(List<String> cmd) throws Exception {
        // Error output is merged into standard output and read in full before waitFor, so a full
        // pipe cannot stall the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Blank lines are dropped, along with two kinds of entry-count warning and any line
        // mentioning the attribute ID declared in the patch; everything else is printed.
        for (String line : out.split("\n")) {
            if (!line.isBlank() && !line.contains("entry count inconsistent") && !line.contains("#0101063e")
                    && !line.contains("larger than entry count")) System.out.println(line);
        }
        // A non-zero exit throws with the full command line. aapt's output has already been
        // printed above.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }
}
