/*
 * Real activities run under Robolectric against a new ShopServer, using AppDriver's static helpers
 * to open screens, type, tap, run queued services and wait. signIn yields a token, which then
 * feeds checkout, the cabinet and order details. Some tests change process-wide state directly,
 * such as shared preferences, the cart, the default time zone and a private field of
 * FinishRegisterActivity; the time zone is restored in a finally block.
 */
package com.pririnia.yaponamama;

import static com.pririnia.yaponamama.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pririnia.yaponamama.activities.AddressActivity;
import com.pririnia.yaponamama.activities.CabinetActivity;
import com.pririnia.yaponamama.activities.CabinetHistoryFragment;
import com.pririnia.yaponamama.activities.FinishRegisterActivity;
import com.pririnia.yaponamama.activities.LoginActivity;
import com.pririnia.yaponamama.activities.ItemActivity;
import com.pririnia.yaponamama.activities.OrderDetailsActivity;
import com.pririnia.yaponamama.model.Address;
import com.pririnia.yaponamama.utils.CurrentCart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import shopserver.ShopServer;

/**
 * Sign-in by SMS code, the cabinet with its history and addresses, the address editor, log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Assigned anew from freshShop before every test.
     */
    ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = freshShop();
    }

    /**
     * Reads the token under the same key LoginActivity stores it under.
     */
    private static String token() {
        return Application.getPreferences().getString(LoginActivity.AUTH_TOKEN, null);
    }

    @Test
    public void newPhoneSignsInAndTheTokenIsKeptAndReturned() {
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        assertNotNull(token);
        assertEquals(token, token());

        // With a token kept, LoginActivity finishes in onCreate and hands it back, so the form is
        // never shown.
        LoginActivity again = open(LoginActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(token, shadowOf(again).getResultIntent().getStringExtra("auth_token"));
    }

    @Test
    public void emptyFieldsWrongCodeAndBadPhoneAreShown() {
        // Only the phone is typed; the empty name is what brings up the toast.
        LoginActivity login = open(LoginActivity.class);
        type(login, "Номер телефона", "+998 90 123 45 67");
        tap(login, "Получить код");
        assertEquals("Введите номер телефона и имя", ShadowToast.getTextOfLatestToast());

        FinishRegisterActivity finish = open(FinishRegisterActivity.class,
                FinishRegisterActivity.startActivityIntent(login, "+998 90 123 45 67", "Алишер"));
        runServices();
        // Picks a code that cannot match: if the last code for the digits-only number is "0000",
        // "1111" is typed, otherwise "0000".
        String wrong = shop.lastCode("998901234567").equals("0000") ? "1111" : "0000";
        type(finish, "Код из SMS", wrong);
        tap(finish, "Подтвердить");
        runServices();
        assertEquals("Неправильно введен код", ShadowToast.getTextOfLatestToast());
        assertFalse(finish.isFinishing());

        // Opened directly, bypassing LoginActivity's emptiness check, so that "12-34" reaches
        // FinishRegisterActivity's format check.
        open(FinishRegisterActivity.class, FinishRegisterActivity.startActivityIntent(login, "12-34", "Алишер"));
        runServices();
        assertEquals("Введите правильный номер телефона", ShadowToast.getTextOfLatestToast());

        shop.breakPath("/api/auth/code", true);
        open(FinishRegisterActivity.class, FinishRegisterActivity.startActivityIntent(login, "+998 90 123 45 67", "Алишер"));
        runServices();
        assertEquals("Проверьте ваше интернет соединение", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingPhoneSignsInAgainThroughRecovery() {
        String first = signIn(shop, "+998 90 765 43 21", "Алишер");
        // Clearing the kept token sends the second signIn through the form again; the same phone
        // must get back the first token.
        Application.getPreferences().edit().putString(LoginActivity.AUTH_TOKEN, null).commit();
        assertEquals(first, signIn(shop, "+998 90 765 43 21", "Алишер"));
    }

    @Test
    public void codeIsResentOnlyAfterTheThreeMinuteTimer() throws Exception {
        FinishRegisterActivity finish = open(FinishRegisterActivity.class,
                FinishRegisterActivity.startActivityIntent(open(LoginActivity.class), "998901112233", "Алишер"));
        runServices();
        String firstCode = shop.lastCode("998901112233");
        // A tap straight after the first code must leave the resend button disabled.
        tap(finish, "Отправить код повторно");
        View resend = finish.findViewById(R.id.resend_button);
        assertFalse(resend.isEnabled());
        runServices();
        assertNotNull(shop.lastCode("998901112233"));
        assertNotNull(firstCode);

        // The timer reads the wall clock, which Robolectric does not move: start it earlier instead
        startedSecondsAgo(finish, 65);
        // The screen's texts serve as the failure message, showing what was there instead.
        assertTrue(texts(finish).toString(), texts(finish).contains("1:55"));
        assertFalse(resend.isEnabled());
        startedSecondsAgo(finish, 180);
        assertTrue(resend.isEnabled());
        assertEquals(View.GONE, finish.findViewById(R.id.timer).getVisibility());
    }

    /**
     * Moves startRecord back by the given seconds, then lets one second of main-looper time pass
     * so the timer redraws. With 65 seconds gone from 180, 115 remain and show as "1:55"; at 180
     * the button is enabled and the timer is hidden.
     */
    private static void startedSecondsAgo(FinishRegisterActivity finish, int seconds) throws Exception {
        Field startRecord = FinishRegisterActivity.class.getDeclaredField("startRecord");
        startRecord.setAccessible(true);
        // The 1000L makes the multiplication long, so large second counts cannot overflow int.
        startRecord.setLong(finish, System.currentTimeMillis() - seconds * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cabinetShowsHistoryAndOpensAnOrdersDetails() {
        syncMenu();
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        // Two of dish 101 and one of 301; the cabinet then has to show the counts 2 and 1 and the
        // total "112 000 сум".
        CurrentCart.addItem(dish(101));
        CurrentCart.addItem(dish(101));
        CurrentCart.addItem(dish(301));
        checkout(token, "ул. Навои", "20");

        // in a zone where the order was placed in the afternoon, its time shows as 24-hour time
        TimeZone zone = TimeZone.getDefault();
        // Picks the whole-hour offset at which it is 15 o'clock now. At 09:xx UTC, (15-9+24)%24 is
        // 6, giving UTC+6. At 20:xx UTC the result is 19, which is above 14, so it becomes -5.
        // Offsets therefore stay between -9 and +14.
        int offset = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        try {
            CabinetActivity cabinet = open(CabinetActivity.class, new Intent(Application.getContext(), CabinetActivity.class)
                    .putExtra("authToken", token));
            waitUntil(() -> texts(cabinet).contains("Заказ №1001"));
            // shows also returns the cabinet's texts, which are used for the time check further
            // down.
            List<String> texts = shows(cabinet, "Филадельфия", "2", "Мисо суп", "1", "112\u00a0000 сум");

            tap(cabinet, "Заказ №1001");
            // The tap only records the started intent; the test opens OrderDetailsActivity from it
            // by hand.
            Intent details = nextStarted();
            assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
            shows(open(OrderDetailsActivity.class, details), "Заказ №1001", "Новый", "Филадельфия × 2", "Мисо суп × 1", "112\u00a0000 сум");
            // create_time is in seconds, and Date needs milliseconds.
            long placed = ((CabinetHistoryFragment.OrderHistoryResponse.Order) details.getSerializableExtra("orders")).create_time * 1000L;
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date(placed));
            // Some row has to end with ", " and the placing time as HH:mm:ss in the temporary
            // zone.
            assertTrue(time + " not in " + texts, texts.stream().anyMatch(text -> text.endsWith(", " + time)));
        } finally {
            // Restores the zone even when an assertion fails, so later tests do not run at a
            // shifted hour.
            TimeZone.setDefault(zone);
        }

        // a dish since taken off the menu leaves its row without a name
        shop.deleteMenuItem(301);
        // Syncs again so the local Realm menu no longer holds dish 301.
        syncMenu();
        CabinetActivity later = open(CabinetActivity.class, new Intent(Application.getContext(), CabinetActivity.class)
                .putExtra("authToken", token));
        waitUntil(() -> texts(later).contains("Заказ №1001"));
        assertFalse(shows(later, "Филадельфия").contains("Мисо суп"));

        // an error page in place of the history asks to check the connection
        shop.breakPath("/api/order/get", false);
        open(CabinetActivity.class, new Intent(Application.getContext(), CabinetActivity.class).putExtra("authToken", token));
        waitUntil(() -> "Проверьте ваше интернет соединение".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cabinetAddressesJoinLocalAndServerOnesEachOnce() {
        syncMenu();
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        CurrentCart.addItem(dish(101));
        // Two server orders, to Навои 20 and Бабура 3, plus two local saves, Навои 20 again and
        // Чехова 7; Навои is therefore both local and on the server.
        checkout(token, "ул. Навои", "20");
        CurrentCart.addItem(dish(101));
        checkout(token, "ул. Бабура", "3");
        saveAddress("ул. Навои", "20");
        saveAddress("ул. Чехова", "7");

        CabinetActivity cabinet = open(CabinetActivity.class, new Intent(Application.getContext(), CabinetActivity.class)
                .putExtra("authToken", token));
        waitUntil(() -> texts(cabinet).contains("ул. Бабура, ДОМ 3"));
        List<String> texts = texts(cabinet);
        assertEquals(1, Collections.frequency(texts, "ул. Навои, ДОМ 20"));
        assertEquals(1, Collections.frequency(texts, "ул. Чехова, ДОМ 7"));
        assertEquals(3, Realm.getDefaultInstance().where(Address.class).findAll().size());
    }

    /**
     * Fills only street and house in a new editor and saves, leaving the district empty.
     */
    private static void saveAddress(String street, String house) {
        AddressActivity editor = open(AddressActivity.class);
        type(editor, "Улица", street);
        type(editor, "Дом", house);
        tap(editor, "Сохранить");
    }

    @Test
    public void addressEditorAddsEditsAndDeletes() {
        AddressActivity editor = open(AddressActivity.class);
        shows(editor, "Создание адреса");
        // With empty fields, saving shows the toast and keeps the editor open.
        tap(editor, "Сохранить");
        assertEquals("Введите район улицу и номер дома", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        saveAddress("ул. Чехова", "7");
        Address saved = Realm.getDefaultInstance().where(Address.class).equalTo("street", "ул. Чехова").findFirst();

        // Sets the district directly in Realm so that the editor shows it joined to the street.
        Realm.getDefaultInstance().executeTransaction(realm -> saved.district = "Чиланзар");
        // edited twice, the district joined to the street stands in it once
        for (String house : new String[]{"8", "9"}) {
            AddressActivity edit = open(AddressActivity.class, new Intent(Application.getContext(), AddressActivity.class)
                    .putExtra("edit", true).putExtra("id", saved.id));
            shows(edit, "Редактирование адреса", "ул. Чехова, Чиланзар");
            type(edit, "Дом", house);
            tap(edit, "Сохранить");
        }
        // findFirst suffices because this test holds a single address at this point.
        assertEquals("9", Realm.getDefaultInstance().where(Address.class).findFirst().building);

        // a long press asks to delete, and opens no editor; turned, the question goes unanswered
        ActivityController<CabinetActivity> controller = Robolectric.buildActivity(CabinetActivity.class).setup();
        View row = find(controller.get(), "ул. Чехова, Чиланзар, ДОМ 9");
        // A real touch down, then idle past the long-press timeout plus 100 ms, then up; this
        // drives the long press through touch handling rather than performLongClick.
        touch(row, MotionEvent.ACTION_DOWN, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(row, MotionEvent.ACTION_UP, 5);
        idle();
        // null means the long press started no activity, such as the editor.
        assertNull(nextStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After recreation the dialog fragment tagged "MyDialog" must not be restored.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("MyDialog"));

        // added from the turned cabinet, the address joins its list on return
        CabinetActivity cabinet = controller.get();
        cabinet.findViewById(R.id.add_address).performClick();
        AddressActivity add = open(AddressActivity.class, nextStarted());
        type(add, "Улица", "ул. Бабура");
        type(add, "Дом", "3");
        tap(add, "Сохранить");
        // Runs the lifecycle through onRestart, where CabinetActivity calls resetAddresses on the
        // address fragment it holds; after recreation that is the restored one that
        // onAttachFragment picked up.
        controller.pause().stop().restart().start().resume();
        shows(cabinet, "ул. Бабура, ДОМ 3");

        find(cabinet, "ул. Чехова, Чиланзар, ДОМ 9").performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes Чехова, leaving only Бабура in Realm and in the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Realm.getDefaultInstance().where(Address.class).findAll().size());
        assertFalse(texts(cabinet).contains("ул. Чехова, Чиланзар, ДОМ 9"));
    }

    @Test
    public void logOutClearsTokenStatusAndCart() {
        syncMenu();
        // with a cart, whose emptying redraws the badge, and with none
        for (boolean withCart : new boolean[]{true, false}) {
            // Seeds a token and a status directly, so no sign-in is needed.
            Application.getPreferences().edit().putString(LoginActivity.AUTH_TOKEN, "token")
                    .putString("status", "delivered").commit();
            if (withCart) {
                CurrentCart.addItem(dish(301));
            }
            ItemActivity item = open(ItemActivity.class, new Intent(Application.getContext(), ItemActivity.class)
                    .putExtra(ItemActivity.CURRENT_ITEM, 301));
            runServices();
            openDrawer(item);
            tap(item, "Выйти");
            assertNull(token());
            // Log-out leaves "status" as the empty string instead of removing the key.
            assertEquals("", Application.getPreferences().getString("status", null));
            assertTrue(CurrentCart.cartItemArrayList.isEmpty());
            List<String> texts = texts(item);
            // After log-out the drawer no longer offers "Выйти" but still has "Корзина".
            assertFalse(texts.contains("Выйти"));
            assertTrue(texts.contains("Корзина"));
        }
    }
}
