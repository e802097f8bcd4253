/*
 * Loads the file once, at construction, and writes the whole property set back after every change,
 * so each setString rewrites the file. A missing file starts empty, and load or save errors are
 * only logged. Two instances for one name hold separate copies of the data, and the last one to
 * save overwrites the file.
 */
package rogo.iot.module.platform;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * String key/values kept in the properties file "name.properties" in the working directory.
 */
public class IoTPreferenceUtil {
    private final File file;
    private final Properties properties = new Properties();

    public IoTPreferenceUtil(String name) {
        file = new File(name + ".properties");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                ILogR.E("IoTPreferenceUtil", "load failure", file, e);
            }
        }
    }

    public synchronized String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value);
        // Saving inside the synchronized method keeps each file write in step with the change it
        // records.
        save();
    }

    public synchronized void removePropertie(String key) {
        setString(key, null);
    }

    private void save() {
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, null);
        } catch (IOException e) {
            ILogR.E("IoTPreferenceUtil", "save failure", file, e);
        }
    }
}
