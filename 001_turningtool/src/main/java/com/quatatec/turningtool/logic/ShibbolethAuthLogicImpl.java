package com.quatatec.turningtool.logic;

/**
 * 
 * Placeholder for Shibboleth authentication; currently has no members.
 *
 */
public class ShibbolethAuthLogicImpl {
}
