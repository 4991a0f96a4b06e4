/*
 * Builds a model of a PDF's pages and link areas with PDFBox. A first pass records every page with
 * its position, its media box and the page object's string form as its title. A second pass walks
 * the pages in the same order and turns each link annotation into a PdfPageLink holding either the
 * URI or the index of the target page, found by matching titles. Parse errors are printed, and
 * whatever was read so far is returned.
 */
package com.talrovan.zenlelia.pdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

/**
 * Instances come only from PdfDocFromFile.
 */
public class PdfDoc {
  private PdfDoc() {
    pages = new ArrayList<PdfPage>();
  }

  public void addPage(PdfPage page) {
    pages.add(page);
  }

  /**
   * Case-insensitive comparison where the first match in page order wins; returns null when no
   * page matches.
   */
  public PdfPage getPageWithTitle(String name) {
    Iterator<PdfPage> it = pages.iterator();
    while(it.hasNext()) {
      PdfPage page = it.next();
      if(page.pageTitle.equalsIgnoreCase(name)) {
        return page;
      }
    }
    return null;
  }

  /**
   * Never returns null: a file that fails to load yields a document with no pages.
   */
  public static PdfDoc PdfDocFromFile(File file) {
    PdfDoc pdfDoc = new PdfDoc();

    PDDocument document = null;
    try {
      document = PDDocument.load(file);
      PDPageTree pdPages = document.getPages();
      // go through each pdf page to get a map of destination pages
      int index = 0;
      for (PDPage pdPage : pdPages) {
        // The title is what the link pass compares with the string form of a destination's page
        // object.
        pdfDoc.addPage(new PdfPage(pdPage.toString(), index++, pdPage.getMediaBox()));
      }

      // go through each pdf page again to assign page links to the page
      PDDocumentNameDictionary namesDic = document.getDocumentCatalog().getNames();
      PDDestinationNameTreeNode dests = null;
      // getNames can be null for a document without a names dictionary, and dests then stays null.
      if (namesDic != null) {
        dests = namesDic.getDests();
      }

      // go through each page
      index = 0;
      for (PDPage pdPage : pdPages) {
        // The same tree is walked in the same order, so the running index pairs each PDFBox page
        // with the PdfPage made for it.
        PdfPage myPage = pdfDoc.pages.get(index++);

        // find page links on the pdfBox page
        for ( PDAnnotation annotation : pdPage.getAnnotations() )
        {
          // The rectangle is in PDF page units with y rising from the bottom;
          // PdfPage.getLinkForTouch flips the touch point against the page height to match.
          PDRectangle rect = annotation.getRectangle();

          if ( annotation instanceof PDAnnotationLink ) {
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            PDAction action = link.getAction();
            // Links whose action is neither a URI nor a GoTo, including links without an action,
            // add nothing.
            if ( action instanceof PDActionURI ) {
              PDActionURI uriAction = (PDActionURI) action;
              PdfPageLink pageLink = new PdfPageLink( uriAction.getURI(), rect );
              myPage.addPageLink(pageLink);
            }
            else if ( action instanceof PDActionGoTo) {
              PDActionGoTo gotoAction = (PDActionGoTo)action;
              PDDestination dest = gotoAction.getDestination();
              if ( dest instanceof PDPageDestination ) {
                PDPageDestination pageDestination = (PDPageDestination)dest;
                // A destination given by page number, or matching no page, is skipped, and the
                // links after it are still read.
                PdfPage otherPdfPage = pdfDoc.getPageWithTitle(String.valueOf(pageDestination.getPage()));
                if (otherPdfPage != null) {
                  PdfPageLink pageLink = new PdfPageLink(otherPdfPage.pageIndex, rect);
                  myPage.addPageLink(pageLink);
                }
              }
              else if ( dest instanceof PDNamedDestination ) {
                PDNamedDestination namedDestination = (PDNamedDestination)dest;
                // A named destination is resolved through the document's name tree to a page
                // destination. Without the tree, or without the name in it, the link is skipped.
                PDPageDestination pageDestination = dests == null ? null : dests.getValue(namedDestination.getNamedDestination());
                PdfPage otherPdfPage = pageDestination == null ? null : pdfDoc.getPageWithTitle(String.valueOf(pageDestination.getPage()));
                if (otherPdfPage != null) {
                  PdfPageLink pageLink = new PdfPageLink(otherPdfPage.pageIndex, rect);
                  myPage.addPageLink(pageLink);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception ends both passes; pages and links added before it remain in the result.
      e.printStackTrace();
    }
    // Closing after the try runs on both the normal and the failing path; close errors are only
    // printed.
    if (document != null) {
      try {
        document.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    return pdfDoc;
  }

  /**
   * List order equals page position, so pages.get(i).pageIndex is i.
   */
  public ArrayList<PdfPage> pages;
}
