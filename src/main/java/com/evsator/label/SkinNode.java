/*
 * Contract shared by SkinElement and LabelRenderer: chained painting through a parent, hit
 * testing, a command name, a paint order and an optional skinlet.
 */
package com.evsator.label;

import com.evsator.ui.AppController;

import javax.microedition.lcdui.Graphics;

import wt.api.WtSkinlet;

public interface SkinNode {
	public abstract SkinNode getParent();
	public abstract void setParent(SkinNode parent);	
	public abstract void paint(Graphics g, AppController screenMgr,SkinNode selected);
	public abstract boolean hitTest(int x, int y);
	public abstract String getName();
	public abstract short getOrder();
	public abstract WtSkinlet getSkinlet();
}
