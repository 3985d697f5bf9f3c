package com.quatatec.turningtool.logic;

/**
 * 
 * Placeholder for CAS authentication; currently has no members.
 *
 */
public class CASAuthenticationLogicImpl {
	
	

	
}
