/*
 * Stand-in for Termux's terminal-emulator library, which no registry here serves: a small
 * replacement written from this app's calls. Where the emulator's own output goes (replies to
 * terminal queries) and the side effects that escape sequences ask of the host.
 */
package com.termux.terminal;

public abstract class TerminalOutput {
    /** Bytes the terminal sends back to the program, such as a cursor position report. */
    public abstract void write(byte[] data, int offset, int count);

    public abstract void titleChanged(String oldTitle, String newTitle);

    public abstract void onCopyTextToClipboard(String text);

    public abstract void onPasteTextFromClipboard();

    public abstract void onBell();

    public abstract void onColorsChanged();
}
