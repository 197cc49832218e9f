/*
 * Stand-in for Termux's terminal-emulator library (see TerminalOutput): the session type that
 * TerminalSessionClient's callbacks name. This app runs no local process, so it holds nothing.
 */
package com.termux.terminal;

public class TerminalSession {
}
