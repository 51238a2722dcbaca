/*
 * Declares two callbacks: one decides whether to toggle, the other binds a DecoratorViewHolder at
 * a position.
 */
package com.welvivia.aroundme.OtherClasses.callbacks2;

import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;

public interface ItemCallback
{
    public boolean shouldToggle(int data, boolean next);
    public void bindHolder(DecoratorViewHolder holder, int position);
}
