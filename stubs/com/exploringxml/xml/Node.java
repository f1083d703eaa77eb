package com.exploringxml.xml;

/**
 * Stand-in for the XML library's node, the config type of IView.init. Empty: no view here reads
 * a config node, and the engine hands in null.
 */
public class Node {
}
