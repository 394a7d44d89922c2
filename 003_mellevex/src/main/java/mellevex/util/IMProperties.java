package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in a ".rec" file. The format: one "KEY=value" a line, the value being
 * everything after the first '='; a key on several lines has several values; lines starting
 * with '#' and blank lines are comments. In memory a multi-valued key holds its values
 * joined by "\n", and a value holding "\n" is written as one line per value.
 */
public class IMProperties extends Properties
{
    /**
     * Adds the file's keys to these properties, replacing the values of keys already set.
     * False if the file could not be read (a missing file changes nothing).
     */
    public boolean recRead(String path)
    {
        java.util.List<String> lines;
        try {
            lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        Map<String, String> read = new LinkedHashMap<String, String>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (line.trim().length() == 0 || line.startsWith("#") || eq < 0)
                continue;
            String key = line.substring(0, eq).trim();
            String val = line.substring(eq + 1);
            String old = read.get(key);
            read.put(key, (old == null) ? val : old + "\n" + val);
        }
        putAll(read);
        return true;
    }

    public boolean recWrite(String path)
    {
        return recWrite(path, null);
    }

    /** Writes all keys, sorted, after the header (comment lines, written as given). False on failure. */
    public boolean recWrite(String path, String header)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (header != null)
                out.write(header.getBytes(StandardCharsets.UTF_8));
            recSave(out);
            Files.write(new File(path).toPath(), out.toByteArray());
            return true;
        } catch (IOException e) {
            Helper.ERRORLOG("IMProperties.recWrite", path + ": " + e);
            return false;
        }
    }

    /** Writes the keys in the .rec format to the stream. */
    public void recSave(OutputStream out) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<String>(stringPropertyNames()))
            for (String val : getProperty(key).split("\n", -1))
                sb.append(key).append('=').append(val).append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The value of one key of a .rec file, null if the file or key is missing. */
    public static String readValueFromFile(String path, String key)
    {
        IMProperties props = new IMProperties();
        props.recRead(path);
        return props.getProperty(key);
    }
}
