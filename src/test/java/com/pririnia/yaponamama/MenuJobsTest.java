/*
 * Robolectric tests drive the menu and information screens through AppDriver, against a ShopServer
 * that freshShop resets before each test. Most tests open a screen and call runServices to run the
 * ServerService requests it started and deliver their broadcasts. They then read the visible texts
 * or tap them. A started activity is checked through its intent from nextStarted, and is opened
 * only when its own screen is under test. Menu data reaches Realm only through a sync, so tests
 * that need dishes call syncMenu first. Cart contents live in CurrentCart and order status in the
 * app preferences, and some tests set both directly.
 */
package com.pririnia.yaponamama;

import static com.pririnia.yaponamama.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pririnia.yaponamama.activities.AboutUsActivity;
import com.pririnia.yaponamama.activities.CabinetActivity;
import com.pririnia.yaponamama.activities.CartActivity;
import com.pririnia.yaponamama.activities.CategoryActivity;
import com.pririnia.yaponamama.activities.DeliveryInfoActivity;
import com.pririnia.yaponamama.activities.FilterActivity;
import com.pririnia.yaponamama.activities.ItemActivity;
import com.pririnia.yaponamama.activities.LoginActivity;
import com.pririnia.yaponamama.activities.MainActivity;
import com.pririnia.yaponamama.activities.OrderDetailsActivity;
import com.pririnia.yaponamama.activities.RestarauntAddresses;
import com.pririnia.yaponamama.activities.Restaraunt;
import com.pririnia.yaponamama.activities.SaleActivity;
import com.pririnia.yaponamama.model.FilterIngredients;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.utils.CurrentCart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import shopserver.ShopServer;

/**
 * The menu and information jobs, against the shop server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * The server returned by freshShop; tests use it to delete a dish or to break a path.
     */
    ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = freshShop();
    }

    private static Intent intent(Class<?> screen) {
        // Application here is the app's class in this package, not android.app.Application, and it
        // supplies the context.
        return new Intent(Application.getContext(), screen);
    }

    @Test
    public void mainScreenShowsPopularNewMenuAndSlidesAfterSync() {
        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        // the slides come first; the menu's arrival rebinds their row, which keeps one slider
        waitUntil(() -> main.findViewById(R.id.daimajia_slider_image) != null);
        // The slides arrive first through waitUntil; this call then runs the menu requests, whose
        // arrival rebinds the slide row.
        runServices();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        layout(main);
        // Position 0 is the slide row, and a single child there shows that the rebind did not add
        // a second slider.
        assertEquals(1, ((ViewGroup) list.getLayoutManager().findViewByPosition(0)).getChildCount());

        List<String> texts = shows(main, "Популярное", "Новинки", "Меню", "Роллы", "Суши", "Супы");
        // popular: the server's first four, in its order; new: the four marked new
        assertEquals(Arrays.asList("Популярное", "Дракон"), texts.subList(2, 4));
        // The order of texts places each dish: "Мисо суп" among the popular dishes, "Калифорния"
        // after the "Новинки" heading, and "Суши с угрём" before "Меню".
        assertTrue(texts.indexOf("Мисо суп") < texts.indexOf("Новинки"));
        assertTrue(texts.indexOf("Калифорния") > texts.indexOf("Новинки"));
        assertTrue(texts.indexOf("Суши с угрём") < texts.indexOf("Меню"));

        // performClick goes to the found text view itself rather than walking up as tap() does.
        find(main, "Позвонить").performClick();
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        find(main, "Показать все").performClick();
        // "Показать все" opens the category screen with id -2, the id the popular list is opened
        // with in the search test.
        assertEquals(-2, nextStarted().getIntExtra("id", 0));
        tap(main, "Супы");
        Intent soups = nextStarted();
        assertEquals(3, soups.getIntExtra("id", 0));
        assertEquals("Супы", soups.getStringExtra(CategoryActivity.TITLE));

        // The click goes to the slider image's parent.
        View slide = (View) main.findViewById(R.id.daimajia_slider_image).getParent();
        slide.performClick();
        Intent sale = nextStarted();
        assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());
        shows(open(SaleActivity.class, sale), "Сет недели", "Скидка 20% на сет недели");
    }

    @Test
    public void laterSyncRemovesDishTheServerDeleted() {
        // The first sync stores dish 301, the server deletes it, and the second sync must remove
        // it. That leaves 7 dishes, so the synced menu held 8.
        syncMenu();
        assertNotNull(Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", 301).findFirst());
        shop.deleteMenuItem(301);
        syncMenu();
        assertNull(Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", 301).findFirst());
        assertEquals(7, Realm.getDefaultInstance().where(MenuItem.class).findAll().size());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        // runServices lets the screen's sync fill the drawer's category rows before they are
        // tapped.
        CategoryActivity screen = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", 2));
        runServices();
        openDrawer(screen);
        tap(screen, "Роллы");
        Intent rolls = nextStarted();
        assertEquals(1, rolls.getIntExtra("id", 0));
        assertEquals("Роллы", rolls.getStringExtra("title"));
        // Choosing a category from the drawer starts the new category screen and finishes this
        // one.
        assertTrue(screen.isFinishing());

        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        runServices();
        tap(main, "Разделы");
        openDrawer(main);
        String[][] rows = {{"Мой кабинет", LoginActivity.class.getName()},
                {"Доставка и оплата", DeliveryInfoActivity.class.getName()},
                {"Адреса ресторанов", RestarauntAddresses.class.getName()},
                {"О нас", AboutUsActivity.class.getName()}};
        // nextStarted removes each intent as it reads it, so each row's check sees only the screen
        // that row started.
        for (String[] row : rows) {
            tap(main, row[0]);
            assertEquals(row[1], nextStarted().getComponent().getClassName());
        }
        // With no one signed in, the drawer has no "Выйти" row.
        assertFalse(texts(main).contains("Выйти"));

        // signed in from the item screen's drawer, the cabinet opens
        syncMenu();
        // Dish 101 is read from Realm, so syncMenu must come before this screen opens.
        ItemActivity item = open(ItemActivity.class, intent(ItemActivity.class).putExtra(ItemActivity.CURRENT_ITEM, 101));
        runServices();
        openDrawer(item);
        tap(item, "Мой кабинет");
        Intent login = shadowOf(item).getNextStartedActivityForResult().intent;
        // "Мой кабинет" starts login for a result, and the faked result carries "auth_token". The
        // cabinet intent is expected to carry it under the different key "authToken".
        shadowOf(item).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("auth_token", "token"));
        Intent cabinet = nextStarted();
        assertEquals(CabinetActivity.class.getName(), cabinet.getComponent().getClassName());
        assertEquals("token", cabinet.getStringExtra("authToken"));
    }

    @Test
    public void categoryPopularAndNewListsWithSearch() {
        syncMenu();
        CategoryActivity rolls = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", 1).putExtra("title", "Роллы"));
        shows(rolls, "Роллы", "Филадельфия", "Калифорния", "Ролл с огурцом", "Дракон");
        assertFalse(texts(rolls).contains("Суши с угрём"));

        ((android.support.v7.widget.SearchView) rolls.findViewById(R.id.search_bar)).setQuery("КАЛИ", false);
        // The query is set without submitting; "КАЛИ" finding "Калифорния" shows the match ignores
        // case.
        List<String> found = texts(rolls);
        assertTrue(found.contains("Калифорния"));
        assertFalse(found.contains("Филадельфия"));

        // the popular list: searched before it comes, then searched and cleared; the rolls stay rolls
        CategoryActivity popular = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", -2));
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) popular.findViewById(R.id.search_bar);
        // The query is set before runServices delivers the popular list, so the list arrives with
        // a query already in place.
        search.setQuery("д", false);
        runServices();
        // Popular dishes keep the server's order, so "Дракон" comes before "Филадельфия".
        List<String> texts = shows(popular, "Дракон", "Филадельфия", "Суши с лососем", "Мисо суп", "Калифорния");
        assertTrue(texts.indexOf("Дракон") < texts.indexOf("Филадельфия"));
        // Results on the popular screen must not leak into the rolls screen opened earlier.
        assertFalse(texts(rolls).contains("Мисо суп"));
        search.setQuery("суши", false);
        assertFalse(shows(popular, "Суши с лососем").contains("Дракон"));
        // The close button clears the query, and every popular dish returns. "Суши с угрём" stays
        // out because it is not in the popular list.
        popular.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
        assertFalse(shows(popular, "Дракон", "Суши с лососем").contains("Суши с угрём"));

        // The id -1 list is expected to show the new dishes and not "Дракон".
        CategoryActivity fresh = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", -1));
        assertFalse(shows(fresh, "Калифорния", "Ролл с огурцом", "Суши с лососем", "Суши с угрём").contains("Дракон"));
    }

    @Test
    public void ingredientFilterRoundTrip() {
        syncMenu();
        CategoryActivity rolls = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", 1));
        tap(rolls, "Фильтр по составу");
        // The filter is started for a result, so its intent is read from the for-result queue and
        // opened by hand.
        Intent filterIntent = shadowOf(rolls).getNextStartedActivityForResult().intent;
        FilterActivity filter = open(FilterActivity.class, filterIntent);
        shows(filter, "рис", "лосось", "краб", "огурец", "угорь");
        tap(filter, "огурец");
        tap(filter, "Применить");
        // The filter's result goes back to the rolls screen by hand, since Robolectric does not
        // return it on its own.
        shadowOf(rolls).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        List<String> texts = shows(rolls, "Калифорния", "Ролл с огурцом");
        assertFalse(texts.contains("Филадельфия"));

        // with two chosen, a dish stays only when it holds both
        tap(rolls, "Фильтр по составу");
        filterIntent = shadowOf(rolls).getNextStartedActivityForResult().intent;
        filter = open(FilterActivity.class, filterIntent);
        tap(filter, "краб");
        tap(filter, "огурец");
        tap(filter, "Применить");
        shadowOf(rolls).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Of the rolls, only "Калифорния" holds both краб and огурец, so "Ролл с огурцом" drops
        // out.
        assertFalse(shows(rolls, "Калифорния").contains("Ролл с огурцом"));

        // With an empty ingredient set, the filter shows its placeholder text.
        FilterActivity empty = open(FilterActivity.class, intent(FilterActivity.class)
                .putExtra(FilterActivity.INGREDIENTS, new HashSet<FilterIngredients>()));
        shows(empty, "Нет ингредиентов для фильтра");
    }

    @Test
    public void itemScreenShowsTheDishAndItsRecommendations() {
        syncMenu();
        ItemActivity item = open(ItemActivity.class, intent(ItemActivity.class).putExtra(ItemActivity.CURRENT_ITEM, 101));
        runServices();
        // The detail text joins the ingredients with ", " and puts the description and the weight
        // on lines of their own.
        List<String> texts = shows(item, "Филадельфия", "рис, лосось, сливочный сыр\nКлассический ролл с лососем\n250 г",
                "Рекомендуем", "Калифорния", "Суши с лососем");
        assertTrue(texts.indexOf("Рекомендуем") < texts.indexOf("Калифорния"));
    }

    @Test
    public void rowAddsPlusesAndMinusesAndIsRefusedDuringAnOrder() {
        syncMenu();
        CategoryActivity soups = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", 3));
        MenuItem soup = Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", 301).findFirst();
        // "В корзину" adds one, "+" raises the count to 2 and the row shows 44 000 сум, twice the
        // 22 000 сум price. "−" is the minus sign U+2212, not a hyphen, and two taps empty the
        // cart.
        tap(soups, "В корзину");
        assertEquals(1, CurrentCart.itemCount(soup));
        tap(soups, "+");
        assertEquals(2, CurrentCart.itemCount(soup));
        shows(soups, "2", "44\u00a0000 сум");
        tap(soups, "−");
        tap(soups, "−");
        assertTrue(CurrentCart.cartItemArrayList.isEmpty());
        shows(soups, "В корзину", "Корзина");

        // A stored token with status "inprogress" makes the app refuse additions with a toast and
        // leave the cart empty.
        Application.getPreferences().edit().putString("com.grime2d.yapona.AUTH_TOKEN", "token")
                .putString("status", "inprogress").commit();
        tap(soups, "В корзину");
        assertEquals("Дождитесь доставки", ShadowToast.getTextOfLatestToast());
        assertTrue(CurrentCart.cartItemArrayList.isEmpty());
    }

    @Test
    public void toolbarBadgeFollowsCartAndOrderStatus() {
        syncMenu();
        MenuItem soup = Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", 301).findFirst();
        CurrentCart.addItem(soup);
        ItemActivity item = open(ItemActivity.class, intent(ItemActivity.class).putExtra(ItemActivity.CURRENT_ITEM, 301));
        // The toolbar shows the cart total, 22 000 сум for one soup, and tapping it opens the
        // cart.
        tap(item, "22\u00a0000 сум");
        assertEquals(CartActivity.class.getName(), nextStarted().getComponent().getClassName());

        // "new" and "accepted" both show "Ожидание". A fresh screen for each status reads the
        // status anew, and tapping the label opens the order details.
        String[][] states = {{"new", "Ожидание"}, {"accepted", "Ожидание"}, {"inprogress", "Готовится"}, {"sent", "В пути"}};
        for (String[] state : states) {
            Application.getPreferences().edit().putString("status", state[0]).commit();
            CategoryActivity screen = open(CategoryActivity.class, intent(CategoryActivity.class).putExtra("id", 3));
            tap(screen, state[1]);
            assertEquals(OrderDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // an active order empties the cart
        assertTrue(CurrentCart.cartItemArrayList.isEmpty());
        // After "delivered", the toolbar shows "Корзина" again instead of a status label.
        Application.getPreferences().edit().putString("status", "delivered").commit();
        shows(open(DeliveryInfoActivity.class, intent(DeliveryInfoActivity.class)), "Корзина");
    }

    @Test
    public void deliveryAndAboutPagesAreFetchedThenCached() {
        DeliveryInfoActivity delivery = open(DeliveryInfoActivity.class, intent(DeliveryInfoActivity.class));
        // The delivery page comes from the server, so runServices must run before its text shows.
        runServices();
        shows(delivery, "Доставка и оплата", "Доставка бесплатно от 100 000 сум. Оплата наличными курьеру.");

        AboutUsActivity about = open(AboutUsActivity.class, intent(AboutUsActivity.class));
        // Opening the about screen starts no request, yet its text shows, so that text comes from
        // what the earlier fetch stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shows(about, "О нас", "Мы готовим японскую кухню с 2015 года.");
    }

    @Test
    public void branchesListAndOneBranchPage() {
        RestarauntAddresses branches = open(RestarauntAddresses.class, intent(RestarauntAddresses.class));
        // The branch list shows up without runServices, so waitUntil idles and polls for up to ten
        // seconds.
        waitUntil(() -> texts(branches).contains("ул. Навои, 10"));
        tap(branches, "ул. Бунёдкор, 5");
        Intent branch = nextStarted();
        shows(open(Restaraunt.class, branch), "ул. Бунёдкор, 5", "+998 71 000 00 02", "11:00–22:00", "Парковка");

        // an error page or a dropped connection stops the progress and says so
        for (boolean dropConnection : new boolean[]{false, true}) {
            shop.breakPath("/api/filials", dropConnection);
            // The toast is reset, so one left from an earlier pass cannot satisfy the wait.
            ShadowToast.reset();
            RestarauntAddresses failed = open(RestarauntAddresses.class, intent(RestarauntAddresses.class));
            waitUntil(() -> "Проверьте ваше интернет соединение".equals(ShadowToast.getTextOfLatestToast()));
            // On failure the progress holder is hidden rather than left spinning.
            assertEquals(View.GONE, failed.findViewById(R.id.progressbar_holder).getVisibility());
        }
    }
}
