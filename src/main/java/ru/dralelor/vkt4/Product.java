/*
 * Plain holder for one task row. It stores an id, name, type and URL text, two image resource ids
 * that the adapter shows as icons, and a box flag.
 */
package ru.dralelor.vkt4;

public class Product {

    String task_name, task_type, task_url;
    int image, wtype_image;
    int task_id;

    boolean box;

    Product(int new_task_id, String new_task_name, String new_task_type, String new_task_url,
            int new_image, int new_wtype_image, boolean new_box) {
        task_name = new_task_name;
        task_type = new_task_type;
        task_url = new_task_url;
        image = new_image;
        wtype_image = new_wtype_image;
        task_id = new_task_id;
        box = new_box;
    }
}
