package com.pririnia.yaponamama.utils;

public class StatusUtils {

    public static String getStatus(String status)
    {
        String format="Новый";
        // A null status throws NullPointerException. Unknown values fall back to "Новый".
        switch(status)
        {
            case "accepted":
                format = "Принята";
                break;
            case "inprogress":
                format = "Готовится";
                break;
            case "sent":
                format = "Отправлен";
                break;
            case "delivered":
                format = "Доставлен";
                break;
            case "rejected":
                format = "Отклонен";
                break;
            case "new":
                format = "Новый";
                break;
        }

        return format;
    }
}
