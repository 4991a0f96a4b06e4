/*
 * Tappable area on a page holding either a URI or a target page index; isPageLink tells which was
 * set, and the other field keeps its default.
 */
package com.talrovan.zenlelia.pdf;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfPageLink {
  public PdfPageLink(String pUri, PDRectangle pPdRectangle) {
    uri = pUri;
    isPageLink = false;
    pdRectangle = pPdRectangle;
  }
  public PdfPageLink(int pPageIndex, PDRectangle pPdRectangle) {
    pageIndex = pPageIndex;
    isPageLink = true;
    pdRectangle = pPdRectangle;
  }
  public boolean isPageLink;
  public String uri;
  public int pageIndex;
  public PDRectangle pdRectangle;
}
