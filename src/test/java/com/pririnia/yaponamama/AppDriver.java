package com.pririnia.yaponamama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pririnia.yaponamama.activities.FinishRegisterActivity;
import com.pririnia.yaponamama.activities.LoginActivity;
import com.pririnia.yaponamama.activities.PaymentActivity;
import com.pririnia.yaponamama.model.Address;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * Drives the app as a person and Android would: runs the services it starts, waits for the
 * server's answers, lays screens out, reads and taps what they show.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /**
     * The shop's server, as shipped, and the app with nothing stored.
     */
    public static ShopServer freshShop() throws Exception {
        ShopServer shop = ShopServer.start();
        shop.reset();
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(Category.class);
                realm.delete(MenuItem.class);
                realm.delete(Address.class);
            }
        });
        CurrentCart.clearAll();
        PaymentActivity.ORDER_DATA.clear();
        return shop;
    }

    /**
     * Runs every ServerService request started so far, as Android would, and delivers what they
     * broadcast.
     */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ServerService.class.getName())) {
                Robolectric.buildIntentService(ServerService.class, intent).create().handleIntent();
            }
            idle();
        }
        idle();
    }

    /**
     * Syncs the menu as the main screen asks for it.
     */
    public static void syncMenu() {
        ServerService.getPopulars();
        runServices();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Lays the screen out tall enough that every row of its lists is made.
     */
    public static View layout(Activity activity) {
        idle();
        return frame(activity);
    }

    /**
     * Lays the screen out as the next frame does on a device, before what is queued runs.
     */
    public static View frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 20000);
        return root;
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : visibleViews(layout(activity), new ArrayList<View>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static TextView find(Activity activity, String text) {
        for (View view : visibleViews(layout(activity), new ArrayList<View>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + texts(activity));
    }

    /**
     * Taps the text: the click goes to the nearest view that takes clicks, or to the list row it
     * stands in, as a touch would.
     */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void openDrawer(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    }

    /**
     * Types into the field that shows this hint.
     */
    public static void type(Activity activity, String hint, String text) {
        for (View view : visibleViews(layout(activity), new ArrayList<View>())) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new AssertionError("no field \"" + hint + "\" on " + activity.getClass().getSimpleName());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Signs in through the app's own screens, reading the code the server sent by SMS; returns
     * the token the app keeps.
     */
    public static String signIn(ShopServer shop, String phone, String name) {
        LoginActivity login = open(LoginActivity.class);
        type(login, "Номер телефона", phone);
        type(login, "Имя", name);
        tap(login, "Получить код");
        ShadowActivity.IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
        FinishRegisterActivity finish = open(FinishRegisterActivity.class, register.intent);
        runServices();
        type(finish, "Код из SMS", shop.lastCode(phone.replaceAll("\\D", "")));
        tap(finish, "Подтвердить");
        runServices();
        assertTrue(finish.isFinishing());
        shadowOf(login).receiveResult(register.intent, shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        return shadowOf(login).getResultIntent().getStringExtra("auth_token");
    }

    /**
     * Checks the cart out for delivery to this street and house; returns the finished page.
     */
    public static PaymentActivity checkout(String token, String street, String house) {
        PaymentActivity payment = openCheckout(token);
        type(payment, "УЛИЦА/МАССИВ/РАЙОН", street);
        type(payment, "ДОМ", house);
        tap(payment, "Продолжить");
        waitUntil(() -> texts(payment).contains("Спасибо, ваш заказ принят"));
        return payment;
    }

    /**
     * Opens checkout as the cart does once signed in with this token.
     */
    public static PaymentActivity openCheckout(String token) {
        PaymentActivity.ORDER_DATA.putString("authToken", token);
        return open(PaymentActivity.class);
    }

    /**
     * Asserts the screen shows each of these texts; returns all it shows.
     */
    public static List<String> shows(Activity activity, String... texts) {
        List<String> shown = texts(activity);
        for (String text : texts) {
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
        return shown;
    }

    public static MenuItem dish(int id) {
        return Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", id).findFirst();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The view and every view under it, parent before children, leaving out hidden ones and all they hold.
     */
    private static List<View> visibleViews(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    visibleViews(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
        return views;
    }
}
