/*
 * Tests Settings, which reads a file of namespace.key=value lines. Values may carry k, M and G
 * suffixes, and can be read as comma-separated lists and int arrays, through a default namespace
 * or a per-namespace view. Bad lines, bad values and missing keys or namespaces throw
 * SettingsException. Each test writes its file into a JUnit temporary folder through conf.
 */
package fi.sylevik.netlab.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String conf(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void readsNamespacesSuffixesListsAndArrays() throws Exception {
        // The second argument is the default namespace, so getSetting("name") finds app.name;
        // comment and blank lines are skipped, and spaces around values are trimmed.
        Settings settings = new Settings(conf("# comment\n\nnet.buffer = 8k\nnet.big=3G\n"
                + "net.hosts= a, b ,c\nnet.ports=1, 2 ,3\napp.size=2M\napp.name = demo\n"), "app");
        Assert.assertEquals("demo", settings.getSetting("name"));
        // Suffixes multiply by powers of 1000: 2M is 2000000, 8k is 8000, and 3G is 3000000000,
        // which needs getLongSetting.
        Assert.assertEquals(2000000, settings.getIntSetting("size"));
        Assert.assertEquals(8000, settings.getIntSetting("net", "buffer"));
        Assert.assertEquals(3000000000L, settings.getLongSetting("net", "big"));
        Assert.assertEquals(Arrays.asList("a", "b", "c"), settings.getList("net", "hosts"));

        Settings net = settings.getSettingsForNamespace("net");
        Assert.assertArrayEquals(new int[] { 1, 2, 3 }, net.getIntArray("ports"));
        // A missing key gives an empty int array here, while getIntSetting throws for one below.
        Assert.assertArrayEquals(new int[] { }, net.getIntArray("missing"));
        // In the net view, name has no entry: app.name is not visible there.
        Assert.assertNull(net.getSetting("name"));
    }

    @Test
    public void rejectsBadLinesAndValues() throws Exception {
        // Each of these is rejected at load: a key with no namespace, an empty value, a second
        // '=', and a key with two dots.
        for (String bad : new String[] { "port=1\n", "net.port=\n", "a.b=x=y\n", "net.tcp.port=1\n" }) {
            try {
                new Settings(conf(bad));
                Assert.fail("accepted " + bad);
            } catch (SettingsException expected) {
            }
        }
        Settings settings = new Settings(conf("net.big=3G\nnet.text=1.5k\nnet.list=1,x\n"));
        // 3G overflows an int, 1.5k is not a whole number, and a missing key throws rather than
        // giving a default.
        for (String key : new String[] { "big", "text", "missing" }) {
            try {
                settings.getIntSetting("net", key);
                Assert.fail("parsed " + key);
            } catch (SettingsException expected) {
            }
        }
        try {
            settings.getIntArray("net", "list");
            Assert.fail("parsed a list holding x");
        } catch (SettingsException expected) {
        }
        try {
            settings.getSettingsForNamespace("none");
            Assert.fail("made settings for a missing namespace");
        } catch (SettingsException expected) {
        }
        try {
            // A directory path is reported as SettingsException too.
            new Settings(folder.getRoot().getPath());
            Assert.fail("read a directory");
        } catch (SettingsException expected) {
        }
    }
}
