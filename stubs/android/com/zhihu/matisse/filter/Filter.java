/*
 * Stand-in for the picker library com.zhihu.matisse, which no registry here serves (see Matisse):
 * a rule an item must pass to be picked.
 */
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.Item;

public abstract class Filter {
    /**
     * @return null when the item may be picked, else the reason shown to the user
     */
    public abstract String filter(Context context, Item item);
}
