/*
 * Describes how a reading page is painted: a set of colors, two bookmark-corner resource ids and a
 * useDocumentDefaults flag, plus an id and a name that cannot change after construction. A shared
 * "Day" theme with id 0 is built in the static block. setValues copies every changeable setting
 * from another theme but keeps this theme's id and name, so a theme can be updated in place
 * without changing how PageThemeCollection finds it by id.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.model;

import com.draratro.drbd.mobile.reader.librarycode.reading2.graphics.Color;

public class PageThemeModel
{
  /**
   * One shared, mutable instance: a setter called on it changes the default for every holder of
   * this reference.
   */
  public static final PageThemeModel defaultTheme = new PageThemeModel(0, "Day");
  public Color backgroundColor;
  public int bookmarkCornerLeftResourceId;
  public int bookmarkCornerRightResourceId;
  public Color bindingColor;
  public Color linkColor;
  public final String name;
  public Color paperColor;
  public Color peelBackgroundColor;
  public Color peelInnerShadowColor;
  public Color peelOuterShadowColor;
  /**
   * Returned by getId. PageThemeCollection uses it to reject duplicate themes and to find themes,
   * and getByResourceName passes it to Resources.getString.
   */
  public final int resourceId;
  public Color textColor;
  /**
   * The static block leaves this false for defaultTheme, as it is for any newly constructed theme.
   */
  public boolean useDocumentDefaults;
  
  static
  {
    // Runs once when the class loads, right after defaultTheme is constructed. It sets every color
    // to Color.WHITE and both corner ids to 0.
    defaultTheme.setBackgroundColor(Color.WHITE);
    defaultTheme.setBindingColor(Color.WHITE);
    defaultTheme.setBookmarkCornerLeftResourceId(0);
    defaultTheme.setBookmarkCornerRightResourceId(0);
    defaultTheme.setLinkColor(Color.WHITE);
    defaultTheme.setTextColor(Color.WHITE);
    defaultTheme.setPaperColor(Color.WHITE);
    defaultTheme.setPeelBackgroundColor(Color.WHITE);
    defaultTheme.setPeelInnerShadowColor(Color.WHITE);
    defaultTheme.setPeelOuterShadowColor(Color.WHITE);
  }
  
  /**
   * Sets only the id and the name; every color stays null and both corner ids stay 0 until setters
   * or setValues run, so getters can return null.
   */
  public PageThemeModel(int paramInt, String paramString)
  {
    resourceId = paramInt;
    name = paramString;
  }
  
  public Color getBackgroundColor()
  {
    return backgroundColor;
  }
  
  public Color getBindingColor()
  {
    return bindingColor;
  }
  
  public int getBookmarkCornerLeftResourceId()
  {
    return bookmarkCornerLeftResourceId;
  }
  
  public int getBookmarkCornerRightResourceId()
  {
    return bookmarkCornerRightResourceId;
  }
  
  public int getId()
  {
    return resourceId;
  }
  
  public Color getLinkColor()
  {
    return linkColor;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Color getPaperColor()
  {
    return paperColor;
  }
  
  public Color getPeelBackgroundColor()
  {
    return peelBackgroundColor;
  }
  
  public Color getPeelInnerShadowColor()
  {
    return peelInnerShadowColor;
  }
  
  public Color getPeelOuterShadowColor()
  {
    return peelOuterShadowColor;
  }
  
  public Color getTextColor()
  {
    return textColor;
  }
  
  public boolean getUseDocumentDefaults()
  {
    return useDocumentDefaults;
  }
  
  public void setBackgroundColor(Color paramColor)
  {
    backgroundColor = paramColor;
  }
  
  public void setBindingColor(Color paramColor)
  {
    bindingColor = paramColor;
  }
  
  public void setBookmarkCornerLeftResourceId(int paramInt)
  {
    bookmarkCornerLeftResourceId = paramInt;
  }
  
  public void setBookmarkCornerRightResourceId(int paramInt)
  {
    bookmarkCornerRightResourceId = paramInt;
  }
  
  public void setLinkColor(Color paramColor)
  {
    linkColor = paramColor;
  }
  
  public void setPaperColor(Color paramColor)
  {
    paperColor = paramColor;
  }
  
  public void setPeelBackgroundColor(Color paramColor)
  {
    peelBackgroundColor = paramColor;
  }
  
  public void setPeelInnerShadowColor(Color paramColor)
  {
    peelInnerShadowColor = paramColor;
  }
  
  public void setPeelOuterShadowColor(Color paramColor)
  {
    peelOuterShadowColor = paramColor;
  }
  
  public void setTextColor(Color paramColor)
  {
    textColor = paramColor;
  }
  
  public void setUseDocumentDefaults(boolean paramBoolean)
  {
    useDocumentDefaults = paramBoolean;
  }
  
  public void setValues(PageThemeModel paramPageThemeModel)
  {
    // Each Color reference is assigned as it is, so both themes then hold the same Color objects.
    // A null argument throws NullPointerException on this first getter call.
    setBackgroundColor(paramPageThemeModel.getBackgroundColor());
    setBookmarkCornerLeftResourceId(paramPageThemeModel.getBookmarkCornerLeftResourceId());
    setBookmarkCornerRightResourceId(paramPageThemeModel.getBookmarkCornerRightResourceId());
    setBindingColor(paramPageThemeModel.getBindingColor());
    setLinkColor(paramPageThemeModel.getLinkColor());
    setPaperColor(paramPageThemeModel.getPaperColor());
    setPeelBackgroundColor(paramPageThemeModel.getPeelBackgroundColor());
    setPeelInnerShadowColor(paramPageThemeModel.getPeelInnerShadowColor());
    setPeelOuterShadowColor(paramPageThemeModel.getPeelOuterShadowColor());
    setTextColor(paramPageThemeModel.getTextColor());
    setUseDocumentDefaults(paramPageThemeModel.getUseDocumentDefaults());
  }
}
