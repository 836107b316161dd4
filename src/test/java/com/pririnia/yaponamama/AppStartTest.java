/*
 * Robolectric tests check that the app starts from its manifest and that its small helpers behave.
 * The launcher test stores a category straight into Realm and reads it back from the main screen's
 * labels. Other tests create every declared activity with one shared set of extras, resolve and
 * run the push messaging service, and call the card-number watcher, the Gson setup, the number and
 * status formatters and the location permission check directly. Before each test, freshShop clears
 * the Realm tables, the cart and the pending order data, so nothing stored carries over between
 * tests.
 */
package com.pririnia.yaponamama;

import static com.pririnia.yaponamama.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.pririnia.yaponamama.activities.MainActivity;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.model.FilterIngredients;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.SerializableAddress;
import com.pririnia.yaponamama.services.NotificationMessagingService;
import com.pririnia.yaponamama.utils.GsonHelper;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.pririnia.yaponamama.utils.PermissionManager;
import com.pririnia.yaponamama.utils.StatusUtils;
import com.pririnia.yaponamama.views.DigitCardFormatWatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app builds, starts, and every screen and service it declares opens; its small helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept here. The call is made so that each test starts with
        // empty Realm tables, an empty cart and empty order data.
        freshShop();
    }

    @Test
    public void launcherShowsLabelsOverStoredCategories() {
        // The category goes straight into Realm with no server sync, so "Роллы" on screen can only
        // come from what is stored.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Category category = new Category("Роллы", 1);
                category.id = 1;
                realm.copyToRealmOrUpdate(category);
            }
        });
        // The launch intent is resolved from the manifest, so this checks that the launcher entry
        // points at MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<String> texts = shows(main, "Популярное", "Новинки", "Меню", "Роллы");
        // texts() lists parents before their children, in layout order, so this checks that the
        // stored category sits below the "Меню" heading.
        assertTrue(texts.indexOf("Меню") < texts.indexOf("Роллы"));
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        ArrayList<SerializableAddress> addresses = new ArrayList<>();
        addresses.add(new SerializableAddress());
        // The loop covers every activity the manifest declares, so adding a screen adds it to this
        // test.
        for (ActivityInfo screen : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Each screen gets the same intent, carrying every extra these tests supply: an
            // ingredient set, a one-address list, a slide and a token.
            Intent intent = new Intent().setClassName(screen.packageName, screen.name)
                    .putExtra("ingredients", new HashSet<FilterIngredients>())
                    .putExtra("address", addresses)
                    .putExtra("slide_key", new MainActivity.SlideResponse.Slide())
                    .putExtra("authToken", "token");
            // asSubclass throws if a declared name is not an Activity. A failure in setup or in a
            // task idle() runs fails the test.
            Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), intent).setup();
            idle();
        }
    }

    @Test
    public void pushServiceIsDeclaredAndStarts() {
        // If no service in the package handles this action, service is null and the next line
        // throws.
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
        assertEquals(NotificationMessagingService.class.getName(), service.serviceInfo.name);
        // Runs the service's create, start (flags 0, start id 1) and destroy in order.
        Robolectric.buildService(NotificationMessagingService.class).create().startCommand(0, 1).destroy();
    }

    @Test
    public void cardNumberIsGroupedAsTyped() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.addTextChangedListener(new DigitCardFormatWatcher(editText));
        // There are 17 digits, typed one at a time. The watcher groups them in fours and keeps 16,
        // so the last digit is dropped.
        for (char digit : "12345678901234567".toCharArray()) {
            editText.append(String.valueOf(digit));
        }
        assertEquals("1234 5678 9012 3456", editText.getText().toString());
        // pasted without spaces, a longer number keeps its first 16 digits
        editText.setText("123456789012345678901234");
        assertEquals("1234 5678 9012 3456", editText.getText().toString());
    }

    @Test
    public void gsonHelperReadsBackItsCategoryAndReadsMenuItems() {
        Category category = new Category("Суши", 3);
        category.id = 7;
        category.image = "http://shop.example/images/sushi.png";
        category.changed_status = "active";
        // Separate Gson instances write and read, so the round trip depends only on how newGson()
        // configures Gson.
        Category read = GsonHelper.newGson().fromJson(GsonHelper.newGson().toJson(category), Category.class);
        assertEquals(7, read.id);
        assertEquals("Суши", read.name);
        assertEquals(category.image, read.image);
        assertEquals("active", read.changed_status);
        assertEquals(3, read.itemCount);

        // In this JSON the price is a string with a space, the ingredients are bare strings, and
        // there is an extra field; each ingredient string is expected back as an object's value.
        MenuItem item = GsonHelper.newGson().fromJson(
                "{\"id\":5,\"price\":\"12 000\",\"ingredients\":[\"рис\",\"нори\"],\"unknown\":{\"a\":[1]}}", MenuItem.class);
        assertEquals(5, item.id);
        assertEquals("12 000", item.price);
        assertEquals("нори", item.ingredients.get(1).value);
    }

    @Test
    public void numbersAndStatusesAreShownInRussian() {
        assertEquals(12000.0, NumberUtils.getNumber("12 000"), 0);
        // Groups of three are split by no-break spaces, not plain spaces, and " сум" is appended.
        assertEquals("1\u00a0234\u00a0567 сум", NumberUtils.formatNumber("1234567"));
        assertEquals("Готовится", StatusUtils.getStatus("inprogress"));
        assertEquals("Отклонен", StatusUtils.getStatus("rejected"));
        // A status with no mapping falls back to "Новый".
        assertEquals("Новый", StatusUtils.getStatus("unknown"));
    }

    @Test
    public void onlyFineLocationCountsAsLocationAccess() {
        PermissionManager permissions = new PermissionManager(RuntimeEnvironment.getApplication());
        // Granted permissions accumulate, so coarse alone gives false and adding fine gives true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(permissions.canAccessLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(permissions.canAccessLocation());
    }
}
