/*
 * The constructor lists the font files under the fonts asset folder once and maps each name to its
 * asset path. getTypeface builds a Typeface on the first request for a name and caches it for
 * later calls.
 */
package fonts;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fonts the app ships under assets/fonts, named by their file name without the extension.
 */
public class FontManager {
    private static final String FONTS_DIR = "fonts";

    private final AssetManager assets;
    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, Typeface> typefaces = new HashMap<>();
    private final List<String> names = new ArrayList<>();

    public FontManager(Resources resources) {
        assets = resources.getAssets();
        try {
            String[] files = assets.list(FONTS_DIR);
            for (String file : files) {
                int dot = file.lastIndexOf('.');
                // Only the last extension is cut: Serif.Bold.ttf gives Serif.Bold; dot > 0 keeps a
                // name that starts with a dot whole.
                String name = dot > 0 ? file.substring(0, dot) : file;
                names.add(name);
                paths.put(name, FONTS_DIR + "/" + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<String> getFontNames() {
        return names;
    }

    /**
     * Loads each typeface once. A name that is not shipped gives null, the default typeface.
     */
    public Typeface getTypeface(String name) {
        // Names come only from the constructor; a name absent there returns before any asset is
        // opened.
        String path = paths.get(name);
        if (path == null) {
            return null;
        }
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
