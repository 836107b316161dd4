/*
 * Robolectric tests of the ordering path: filling the cart, checkout by courier or pick-up, the
 * order the server receives, its details and its status on the main screen. Each test starts from
 * a fresh shop server and a synced menu, so dish ids and prices are the same every time, then
 * fills the static CurrentCart that every screen reads. Screens are opened through the AppDriver
 * helpers. An intent a screen starts for a result is opened as the next screen, and that screen's
 * result is handed back with receiveResult, standing in for Android's own round trip. Server
 * answers arrive off the test thread, so checks on them wait with waitUntil, and server-side state
 * is read from ShopServer directly.
 */
package com.pririnia.yaponamama;

import static com.pririnia.yaponamama.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririnia.yaponamama.activities.CartActivity;
import com.pririnia.yaponamama.activities.LoginActivity;
import com.pririnia.yaponamama.activities.MainActivity;
import com.pririnia.yaponamama.activities.MapActivity;
import com.pririnia.yaponamama.activities.OrderDetailsActivity;
import com.pririnia.yaponamama.activities.PaymentActivity;
import com.pririnia.yaponamama.activities.PickAddressActivity;
import com.pririnia.yaponamama.utils.CurrentCart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.location.Geocoder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import shopserver.ShopServer;

/**
 * The cart, checkout by delivery or pick-up, the order sent, its details and its status.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
    /**
     * The server the app talks to in these tests; tests read orders from it and change its state
     * (order status, broken paths) while screens are open.
     */
    ShopServer shop;

    @Before
    public void setUp() throws Exception {
        // A fresh shop and a synced menu give each test the same dishes and prices, which the sums
        // asserted below rely on.
        shop = freshShop();
        syncMenu();
    }

    private static void press(RecyclerView list, int row, int button) {
        // Finds the view the list has laid out at that adapter position right now, not the row it
        // held earlier; RecyclerView returns null for a position it has not laid out, so this
        // throws for such a row.
        list.getLayoutManager().findViewByPosition(row).findViewById(button).performClick();
    }

    @Test
    public void cartRowsChangeAndTheTotalFollows() {
        CurrentCart.addItem(dish(101));
        CurrentCart.addItem(dish(301));
        CartActivity cart = open(CartActivity.class);
        // Dish 101 costs 45 000 and 301 costs 22 000, as the later assertions bear out, so the
        // total is 67 000; the amounts put a no-break space between the thousands.
        shows(cart, "Филадельфия", "Мисо суп", "Итого", "67\u00a0000 сум");

        // The first increment button in the view tree belongs to the first row, Филадельфия: 2 ×
        // 45 000 + 22 000 = 112 000.
        cart.findViewById(R.id.cart_increment).performClick();
        shows(cart, "2", "112\u00a0000 сум");
        cart.findViewById(R.id.cart_decrement).performClick();
        assertTrue(texts(cart).contains("67\u00a0000 сум"));

        // swiping the row left uncovers its delete button, at most 55dp
        View row = cart.findViewById(R.id.swipeable_content);
        // The finger goes down at x=400 and moves to x=100, a 300px drag to the left, but the row
        // stops at 55dp, so its shift is -55 times the screen density in pixels.
        touch(row, MotionEvent.ACTION_DOWN, 400);
        touch(row, MotionEvent.ACTION_MOVE, 100);
        assertEquals(-55 * cart.getResources().getDisplayMetrics().density, row.getTranslationX(), 0.01);
        // Deleting Филадельфия leaves only Мисо суп, so the total drops to 22 000.
        cart.findViewById(R.id.delete_action_button).performClick();
        List<String> texts = texts(cart);
        assertFalse(texts.contains("Филадельфия"));
        assertTrue(texts.contains("22\u00a0000 сум"));

        // a row's buttons act on its place at the tap, after a row above has left; the last item
        // takes the sum row with it
        CurrentCart.addItem(dish(101));
        RecyclerView list = (RecyclerView) layout(cart).findViewById(R.id.recycler_view);
        // A decrement at count 1 removes the item, so this takes out Мисо суп, and the re-added
        // Филадельфия moves up to position 0, where the next press must reach it.
        press(list, 0, R.id.cart_decrement);
        frame(cart);
        press(list, 0, R.id.cart_increment);
        frame(cart);
        assertEquals("2", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.cart_count)).getText().toString());
        // Two decrements take Филадельфия from 2 to 0; with nothing left, the empty-cart text
        // shows and the checkout button is gone.
        press(list, 0, R.id.cart_decrement);
        frame(cart);
        press(list, 0, R.id.cart_decrement);
        frame(cart);
        assertTrue(texts(cart).contains("Корзина пуста"));
        assertFalse(texts(cart).contains("Оформить заказ"));

        // a list added at once keeps going past a dish already in the cart
        CurrentCart.addAllItems(List.of(dish(101), dish(101), dish(301)));
        // The cart is empty here, so 101, 101, 301 give two entries: the repeated 101 merges, and
        // 301 is still added after it.
        assertEquals(2, CurrentCart.cartItemArrayList.size());
    }

    @Test
    public void confirmGoesThroughSignInToCheckout() {
        // Signed in before checkout, so the login screen gets no input: its result is read as soon
        // as it is opened.
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        CurrentCart.addItem(dish(101));
        CartActivity cart = open(CartActivity.class);
        tap(cart, "Оформить заказ");
        // The cart starts the login screen for a result; the test opens that screen with the same
        // intent and passes its result back to the cart.
        ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
        LoginActivity signedIn = open(LoginActivity.class, login.intent);
        shadowOf(cart).receiveResult(login.intent, shadowOf(signedIn).getResultCode(), shadowOf(signedIn).getResultIntent());
        Intent payment = nextStarted();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The token reaches checkout two ways: as an intent extra, and in the static order data
        // that PaymentActivity holds.
        assertEquals(token, payment.getStringExtra("auth_token"));
        assertEquals(token, PaymentActivity.ORDER_DATA.getString("authToken"));
    }

    @Test
    public void deliveryNeedsStreetAndHouseThenTheOrderIsSentAndFinished() {
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        CurrentCart.addItem(dish(102));
        PaymentActivity payment = openCheckout(token);
        // First a street without a house, then a house without a street; both must give the same
        // toast.
        type(payment, "УЛИЦА/МАССИВ/РАЙОН", "ул. Навои");
        tap(payment, "Продолжить");
        assertEquals("Вы должны ввести название улицы и номер дома", ShadowToast.getTextOfLatestToast());
        type(payment, "УЛИЦА/МАССИВ/РАЙОН", "");
        type(payment, "ДОМ", "20");
        // Clears the recorded toast, so the next assertion sees a toast from this tap and not the
        // one left by the first.
        ShadowToast.reset();
        tap(payment, "Продолжить");
        assertEquals("Вы должны ввести название улицы и номер дома", ShadowToast.getTextOfLatestToast());

        type(payment, "УЛИЦА/МАССИВ/РАЙОН", "ул. Навои");
        type(payment, "КОММЕНТАРИЙ", "Код домофона 20");
        tap(payment, "Продолжить");
        // 1001 is the id ShopServer's addOrder gives the first order it holds (1001 plus the
        // number of orders before it); the comment typed at checkout is then checked on the
        // server.
        waitUntil(() -> texts(payment).contains("№ 1001"));
        assertEquals("Код домофона 20", shop.orderComment(1001));
        assertTrue(texts(payment).contains("Завершить"));

        tap(payment, "Детали заказа");
        OrderDetailsActivity details = open(OrderDetailsActivity.class, nextStarted());
        waitUntil(() -> texts(details).contains("Заказ №1001"));
        // Калифорния, dish 102, costs 38 000, and the server starts each order with status new,
        // shown as Новый.
        shows(details, "Новый", "Калифорния × 1", "38\u00a0000 сум");

        // Finishing goes to the main screen and closes checkout.
        tap(payment, "Завершить");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void savedAddressPickerFillsTheFields() {
        CurrentCart.addItem(dish(102));
        com.pririnia.yaponamama.model.Address saved = new com.pririnia.yaponamama.model.Address();
        saved.street = "ул. Чехова";
        saved.building = "7";
        saved.flat = "12";
        io.realm.Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(saved));
        PaymentActivity payment = open(PaymentActivity.class);
        tap(payment, "Выбрать сохранённый адрес");
        ShadowActivity.IntentForResult pick = shadowOf(payment).getNextStartedActivityForResult();
        PickAddressActivity picker = open(PickAddressActivity.class, pick.intent);
        // The picker lists each saved address as street, house; tapping one sets the result that
        // is fed back to checkout, which fills street, house and flat.
        tap(picker, "ул. Чехова, 7");
        shadowOf(payment).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shows(payment, "ул. Чехова", "7", "12");
    }

    @Test
    public void mapPickerFillsTheStreetOrSaysNothingWasFound() throws Exception {
        PaymentActivity payment = open(PaymentActivity.class);
        layout(payment);
        EditText street = (EditText) payment.findViewById(R.id.edit_text);
        // First pass: nothing is set on the geocoder's shadow, so choosing the spot finds no
        // address, and checkout shows the connection toast and leaves the street empty. Second
        // pass: the given line is found and ends up in the street field.
        for (String line : new String[]{null, "ул. Бабура, 3"}) {
            // An up event at the field's right edge is what opens the map picker for a result.
            touch(street, MotionEvent.ACTION_UP, street.getRight());
            ShadowActivity.IntentForResult map = shadowOf(payment).getNextStartedActivityForResult();
            MapActivity picker = open(MapActivity.class, map.intent);
            if (line != null) {
                Address found = new Address(Locale.getDefault());
                found.setAddressLine(0, line);
                // The geocoder is a private field of MapActivity, reached by reflection so that
                // its Robolectric shadow can be told what to return.
                Field geocoder = MapActivity.class.getDeclaredField("geocoder");
                geocoder.setAccessible(true);
                shadowOf((Geocoder) geocoder.get(picker)).setFromLocation(List.of(found));
            }
            tap(picker, "Выбрать это место");
            shadowOf(payment).receiveResult(map.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            idle();
            if (line == null) {
                assertEquals("Проверьте ваше интернет соединение", ShadowToast.getTextOfLatestToast());
                assertEquals("", street.getText().toString());
            }
        }
        assertEquals("ул. Бабура, 3", street.getText().toString());
    }

    @Test
    public void pickUpSendsTheChosenBranch() {
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        CurrentCart.addItem(dish(201));
        PaymentActivity payment = openCheckout(token);
        tap(payment, "Самовывоз");
        // In pick-up mode the confirm button stays hidden until a branch is chosen.
        assertEquals(View.GONE, payment.confirmButton.getVisibility());
        waitUntil(() -> texts(payment).contains("ул. Бунёдкор, 5 (Чиланзар)"));
        tap(payment, "ул. Бунёдкор, 5 (Чиланзар)");
        assertEquals(View.VISIBLE, payment.confirmButton.getVisibility());
        tap(payment, "Продолжить");
        waitUntil(() -> texts(payment).contains("№ 1001"));

        // a lost connection or an error page leaves no branch to pick
        for (boolean dropConnection : new boolean[]{false, true}) {
            shop.breakPath("/api/filials", dropConnection);
            PaymentActivity failed = openCheckout(token);
            tap(failed, "Самовывоз");
            waitUntil(() -> texts(failed).contains("Нет ресторанов для самовывоза"));
        }
    }

    @Test
    public void afterOrderingTheBadgeFollowsTheOrderAndAddingIsRefused() {
        String token = signIn(shop, "+998 90 123 45 67", "Алишер");
        CurrentCart.addItem(dish(101));
        checkout(token, "ул. Навои", "20");
        MainActivity main = open(MainActivity.class);
        waitUntil(() -> texts(main).contains("Ожидание"));
        // Once the order goes through, the cart is emptied, and while the order is open the main
        // screen turns down new items with a toast.
        assertTrue(CurrentCart.cartItemArrayList.isEmpty());
        tap(main, "В корзину");
        assertEquals("Дождитесь доставки", ShadowToast.getTextOfLatestToast());
        assertTrue(CurrentCart.cartItemArrayList.isEmpty());

        tap(main, "Ожидание");
        OrderDetailsActivity details = open(OrderDetailsActivity.class, nextStarted());
        waitUntil(() -> texts(details).contains("Заказ №1001"));
        shows(details, "Новый", "Филадельфия × 1", "45 000 сум");

        // Moving order 1001 on at the server changes the badge on a main screen opened after the
        // change.
        shop.setOrderStatus(1001, "inprogress");
        MainActivity later = open(MainActivity.class);
        waitUntil(() -> texts(later).contains("Готовится"));
        // Checks that no plain-HTTP request carried authToken as a query or form parameter; a
        // token inside a JSON body, as in addOrder, is kept under body and not counted.
        assertEquals(List.of(), shop.tokensSentInClear());
    }
}
