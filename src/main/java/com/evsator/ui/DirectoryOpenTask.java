package com.evsator.ui;

/**
 * Paths that neither end in "/" nor equal ".." are ignored without feedback.
 */
final class DirectoryOpenTask implements Runnable {
  
  private FileBrowser browser;
  private final String path;
  
  DirectoryOpenTask( FileBrowser browser, String path ) {
    this.browser = browser;
    this.path = path;
  }

  public void run() {
    // only open directories and the parent entry, not files
    if( path.endsWith( "/" ) || path.equals( ".." ) ) {
      browser.changeDirectory( path );
    }
  }
}
