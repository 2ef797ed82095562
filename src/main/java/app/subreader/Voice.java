/*
 * Holds a speech voice as a Locale plus id, name and language, and converts it to and from the
 * maps passed across the React Native bridge.
 */
package app.subreader;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Locale;

public class Voice {
    public Locale locale;
    public String id;
    public String name;
    public String language;
    public String variant;

    public Voice(Locale locale, String id, String name, String language) {
        this.locale = locale;
        this.id = id;
        this.name = name;
        this.language = language;
    }

    /**
     * The "language" key fills both the Locale and the language field.
     */
    static Voice fromMap(ReadableMap voice) {
        return new Voice(new Locale(voice.getString("language"), voice.getString("country"), voice.getString("variant")), voice.getString("id"), voice.getString("name"), voice.getString("language"));
    }

    public WritableMap toMap() {
        WritableMap data = new WritableNativeMap();

        // The locale "en-US" gives "en-US", while Locale.ENGLISH, which has an empty country,
        // gives "en-".
        data.putString("locale", this.locale.getLanguage() + "-" + this.locale.getCountry());
        data.putString("id", this.id);
        data.putString("name", this.name);
        data.putString("language", this.language);
        data.putString("country", this.locale.getCountry());
        data.putString("variant", this.locale.getVariant());

        return data;
    }
}
