/*
 * Describes a rectangle whose edges are percentages of the canvas size, with an optional command
 * and key code.
 */
package com.evsator.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * This class describes an area on the screen that is touchable, and what it stands for.
 *
 */
public final class TouchArea
{
  int left;
  int top;
  int right;
  int bottom;
  Command command;
  int keyCode = Integer.MIN_VALUE;
  String label;
          
  public TouchArea(int left,int top,int right,int bottom,String label,Command command,int keyCode) {
    this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    this.keyCode = keyCode;
    // The label argument is not stored; label comes from the command when one is given.
    if (command != null) {
      this.label = command.getLabel();
      this.command = command;
    }
  }
  
  public boolean contains(Canvas parent,int x,int y) {
    // Edges are excluded: with left 10 on a 240-pixel width, x must exceed 24.
    if (x > left*parent.getWidth()/100 && x < right*parent.getWidth()/100 && 
        y > top*parent.getHeight()/100 && y < bottom*parent.getHeight()/100)
      return true;
    return false;
  }
  
}
