/*
 * Maps an order status code to its Russian display label. Unrecognised codes fall back to the same
 * label as "new", while a null code throws NullPointerException from the string switch.
 */
package com.pririnia.yaponamama.utils;

public class StatusUtils {

    public static String getStatus(String status)
    {
        String text="Новый";
        switch(status)
        {
            case "accepted":
                text = "Принята";
                break;
            case "inprogress":
                text = "Готовится";
                break;
            case "sent":
                text = "Отправлен";
                break;
            case "delivered":
                text = "Доставлен";
                break;
            case "rejected":
                text = "Отклонен";
                break;
            case "new":
                text = "Новый";
                break;
        }

        return text;
    }
}
