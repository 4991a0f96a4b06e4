/*
 * Callback that receives a PdfPageLink for the implementing code to act on.
 */
package com.talrovan.zenlelia.pdf;

public interface IPdfDelegate {
  void linkExecuted(PdfPageLink pageLink);
}
