/*
 * Tests the pre-installed apps flow in two ways. One is a full upload against StubServer with
 * three installed packages. The other feeds hand-written answers straight to
 * PreInstalledAppsResponse. Stored campaigns are read back through CampaignDatabase, and last
 * reward levels with raw SQL on the last_reward_levels table.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import io.privonor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PreInstalledAppsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test has a new application, so the database is opened anew.
        Field helper = CampaignDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(CampaignDatabase.instance, null);
    }

    private int lastRewardLevel(String packageName) {
        // Flags 0 open the existing file read-write, at the path of the database the sdk writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("privonor-campaigns.db").getPath(), null, 0);
        try (Cursor cursor = db.rawQuery("SELECT level FROM last_reward_levels WHERE package_name = ?", new String[]{packageName})) {
            // The result is -1 when the package has no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    private void respond(String json) throws Exception {
        // With a null listener the answer is handled directly, as load does on the main thread,
        // and the application context is used for both context arguments.
        new PreInstalledAppsResponse(null, context, context).onResponse(new JSONObject(json));
    }

    @Test
    public void installedCampaignAppsAreStoredWithTheirRewardLevels() throws Exception {
        for (String name : new String[]{"com.example.puzzle", "com.example.news", "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // 1700000000000 ms is a whole second, so it survives the stub's second-precision date
            // and is expected back unchanged as installedAt.
            info.firstInstallTime = 1700000000000L;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        StubServer server = new StubServer(0);
        System.setProperty("privonor.baseUrl", "http://127.0.0.1:" + server.port());
        // done[1] marks that the listener ran, since done[0] stays null on success.
        Exception[] done = new Exception[2];
        PreInstalledApps.load(context, "token", error -> {
            done[0] = error;
            done[1] = new Exception("done");
        });
        long deadline = System.currentTimeMillis() + 10000;
        // This runs the main looper, where load delivers its callback, for ten seconds at most; a
        // timeout does not fail here, but the asserts below then fail.
        while (done[1] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        assertNull(done[0]);
        Campaign puzzle = CampaignDatabase.instance.findCampaign(context, "com.example.puzzle");
        assertEquals("Puzzle Quest", puzzle.getTitle());
        assertEquals(1700000000000L, puzzle.getInstalledAt());
        assertEquals(2, lastRewardLevel("com.example.puzzle"));
        // A package without a reward array is not saved.
        assertNull(CampaignDatabase.instance.findCampaign(context, "com.example.news"));
        // com.example.runner was never installed, so it cannot appear in the answer.
        assertNull(CampaignDatabase.instance.findCampaign(context, "com.example.runner"));
    }

    @Test
    public void anAnswerWithoutRewardConfigsStoresNothing() throws Exception {
        // The answer has no RewardConfigs key at all, and the app is not stored even though its
        // date is valid.
        respond("{\"Apps\": {\"a.b\": {\"AppTitle\": \"A\", \"InstalledAt\": \"2024-01-02T03:04:05Z\"}}}");
        assertNull(CampaignDatabase.instance.findCampaign(context, "a.b"));
    }

    @Test
    public void aBadDateAbandonsTheBatchButKeepsTheLastLevelWritten() throws Exception {
        // a.b has a valid date but c.d does not, so parsing c.d's date throws and handling of the
        // whole answer stops.
        respond("{\"Apps\": {\"a.b\": {\"AppTitle\": \"A\", \"InstalledAt\": \"2024-01-02T03:04:05Z\"},"
                + " \"c.d\": {\"AppTitle\": \"C\", \"InstalledAt\": \"yesterday\"}},"
                + " \"RewardConfigs\": {\"a.b\": [{\"Level\": 3}], \"c.d\": []}}");
        // a.b's campaign is missing although its own data is valid, yet its level 3 is already
        // written, so rewards are saved before the failure.
        assertNull(CampaignDatabase.instance.findCampaign(context, "a.b"));
        assertEquals(3, lastRewardLevel("a.b"));
        // A later valid answer stores a.b, so an abandoned batch does not keep the package out.
        respond("{\"Apps\": {\"a.b\": {\"AppTitle\": \"A\", \"InstalledAt\": \"2024-01-02T03:04:05Z\"}},"
                + " \"RewardConfigs\": {\"a.b\": []}}");
        assertNotNull(CampaignDatabase.instance.findCampaign(context, "a.b"));
    }
}
