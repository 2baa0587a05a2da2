/*
 * Checks what a wallpaper picker reads from the package. The manifest must yield exactly one
 * wallpaper service, whose meta-data gives its class, label, description, settings activity and
 * thumbnail, and the Settings activity must open.
 */
package alrevia.NDKGLLiveWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerTest {
    @Test
    public void thePickerListsTheWallpaperWithItsSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one match, so get(0) is the wallpaper.
        assertEquals(1, services.size());

        // WallpaperInfo parses the service's meta-data, which is present only because the query
        // asked for GET_META_DATA.
        WallpaperInfo info = new WallpaperInfo(context, services.get(0));
        assertEquals(NDKGLLiveWallpaperService.class.getName(), info.getServiceName());
        assertEquals("NDK GL Live Wallpaper", info.loadLabel(packageManager).toString());
        assertEquals(context.getString(R.string.description), info.loadDescription(packageManager).toString());
        assertEquals(Settings.class.getName(), info.getSettingsActivity());
        assertNotNull(info.loadThumbnail(packageManager));
        assertEquals(R.drawable.app_icon, context.getApplicationInfo().icon);
    }

    @Test
    public void settingsOpensTitledWithTheAppName() {
        // setup() takes the activity through create, start and resume, so its title is set.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("NDK GL Live Wallpaper", settings.getTitle().toString());
    }
}
