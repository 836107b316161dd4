/*
 * Holds the cart as one static list shared across the process, each CartItem pairing a menu item
 * with a quantity and matched by menu item id. Methods that change the list then send a local
 * CART_CHANGES broadcast through the Application context, so listeners can re-read the cart.
 * itemCount and getCartSum only read and send nothing.
 */
package com.pririnia.yaponamama.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class CurrentCart {
    public final static String CART_CHANGES = "com.grime2d.yapona.cart.CART_CHANGES";
    /**
     * Holds at most one entry per menu item id; adding an item that is already present bumps its
     * count instead of adding a second entry.
     */
    public static ArrayList<CartItem> cartItemArrayList = new ArrayList<>();

    /**
     * Returns the item's new quantity, e.g. 1 on the first add and 3 on the third. The finally
     * block broadcasts on every path, and a failure returns 0.
     */
    public static int addItem(MenuItem menuItem)
    {
        CartItem newItem = new CartItem(menuItem, 1);
        int number = 0;
        try {
            for (CartItem cartItem : cartItemArrayList) {
                if (newItem.equals(cartItem)) {
                    cartItem.count += 1;
                    number = cartItem.count;
                    return number;
                }
            }
            cartItemArrayList.add(newItem);
            number = newItem.count;
            return number;
        }catch(Throwable t)
        {
            return number;
        }
        finally {
            broadcastChanges();
            return number;
        }
    }

    /**
     * Adds one of each listed item and broadcasts after each one. Returns the count of the last
     * item that matched an existing entry, else 1: an empty cart plus [A, B] gives 1, and an empty
     * cart plus [A, A] gives 2. A failure returns 0 and keeps the items already added.
     */
    public static int addAllItems(List<MenuItem> menuItems)
    {
        int number = 1;
        for (MenuItem item : menuItems){
            CartItem newItem = new CartItem(item, 1);
            boolean found = false;
            try {
                for (CartItem cartItem : cartItemArrayList) {
                    if (newItem.equals(cartItem)) {
                        cartItem.count += 1;
                        number = cartItem.count;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    cartItemArrayList.add(newItem);
                }
            }catch(Throwable t)
            {
                number = 0;
                return number;
            }finally {
                broadcastChanges();
            }
        }
        return number;
    }

    /**
     * Drops the whole entry whatever its count; breaking right after remove stops the loop before
     * it touches the changed list. Returns 0 and broadcasts even when nothing matched.
     */
    public static int clearItem(MenuItem item)
    {
        try {
            for (CartItem cartItem : cartItemArrayList) {
                if (cartItem.menuItem.realmGet$id() == item.realmGet$id()) {
                    cartItemArrayList.remove(cartItem);
                    break;
                }
            }
        }catch(Throwable t)
        {

        }
        finally {
            broadcastChanges();
            return 0;
        }
    }

    /**
     * Decrements by one and returns the new count. An entry that reaches 0 is removed, so a count
     * of 1 returns 0, and so does an item that is not in the cart.
     */
    public static int removeItem(MenuItem item)
    {
        int number = 0;
        try {
            for (CartItem cartItem : cartItemArrayList) {
                if (cartItem.menuItem.realmGet$id() == item.realmGet$id()) {
                    cartItem.count -= 1;
                    if(cartItem.count <= 0) {
                        cartItemArrayList.remove(cartItem);
                        cartItem.count = 0;
                    }
                    number = cartItem.count;
                    break;
                }
            }
        }catch(Throwable t)
        {

        }
        finally {
            broadcastChanges();
            return number;
        }
    }

    public static int itemCount(MenuItem item)
    {
        int count = 0;
        for (CartItem cartItem : cartItemArrayList)
        {
            if (cartItem.menuItem.realmGet$id() == item.realmGet$id())
            {
                count = cartItem.count;
                break;
            }
        }
        return count;
    }

    public static void clearAll()
    {
        // Broadcasts only when something was actually cleared.
        if (!cartItemArrayList.isEmpty()) {
            cartItemArrayList.clear();
            broadcastChanges();
        }
    }

    /**
     * Adds price times count for each entry, e.g. "12 000" x2 plus "5 000" x1 gives 29000.0. Any
     * unparsable price makes the total 0.0 rather than a partial sum.
     */
    public static Double getCartSum()
    {
        Double sum = 0.0;
        try{
            for (CartItem cartItem : cartItemArrayList)
            {
                sum += NumberUtils.getNumber(cartItem.menuItem.realmGet$price()) * cartItem.count;
            }
        }
        catch(Throwable t)
        {
            sum = 0.0;
        }
        return sum;
    }

    private static void broadcastChanges()
    {
        LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(Application.getContext());
        Intent intent = new Intent(CART_CHANGES);
        manager.sendBroadcast(intent);
    }

    public static class CartItem {
        private MenuItem menuItem;
        private int count;

        private CartItem(MenuItem menuItem, int count) {
            this.menuItem = menuItem;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            else {
                if (o == this) return true;
                if (o.getClass() == this.getClass()) {
                    CartItem compared = (CartItem) o;
                    if (compared.menuItem.realmGet$id() != menuItem.realmGet$id()) return false;
                    else return true;
                } else return false;
            }
        }

        public MenuItem getMenuItem() {
            return menuItem;
        }

        public int getCount()
        {
            return count;
        }
    }


}
