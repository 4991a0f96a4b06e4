/*
 * Holds one page's title, position, media box and link areas, and finds the link under a touch
 * point.
 */
package com.talrovan.zenlelia.pdf;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfPage {
  public PdfPage(String pageTitle, int pageIndex, PDRectangle pPdRectangle) {
    pageLinks = new ArrayList<PdfPageLink>();
    this.pageTitle = pageTitle;
    this.pageIndex = pageIndex;
    pdRectangle = pPdRectangle;
  }

  public void addPageLink(PdfPageLink pageLink) {
    pageLinks.add(pageLink);
  }

  /**
   * Returns the first link, in insertion order, whose rectangle contains the point, or null. The y
   * value is flipped against the page height, e.g. height 792 and y 100 test 692.
   */
  PdfPageLink getLinkForTouch(float x, float y) {
    Iterator<PdfPageLink> it = pageLinks.iterator();
    PdfPageLink ret = null;
    while(it.hasNext()) {
      PdfPageLink link = it.next();
      Log.d("Unity", "rect: " + link.pdRectangle);
      if(link.pdRectangle.contains(x, pdRectangle.getHeight() - y)) {
        ret = link;
        break;
      }
    }
    return ret;
  }

  public String pageTitle;
  public int pageIndex;
  public ArrayList<PdfPageLink> pageLinks;
  public PDRectangle pdRectangle;
}
