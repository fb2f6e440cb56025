package com.artifex.mupdf;

/**
 * A link hit on a page, the answer of MuPDFView.hitLink. Nothing reads its members yet.
 */
public class LinkInfo {
}
