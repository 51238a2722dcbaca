/*
 * Same add and remove pair contract as LongStringCallback but with boxed Long ids, which may be
 * null.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface LongStringListener {

    void onAdd(Long id, String text);

    void onRemove(Long id, String text);
}
