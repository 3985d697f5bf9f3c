package com.quatatec.turningtool.exception;

/**
 * 
 * <code>WSFault</code> the different fault types returned by turning service.
 *
 */
public enum WSFault {
    /**
     * exportGrade keeps only InvalidInput and UserDeviceMapping; any other fault it catches
     * becomes Unknown.
     */
    EncryptionException, AuthenticationException, SiteConnectException, CourseException,
        DeviceMappingException, GradeException, InvalidInput,
        UserDeviceMapping, Unknown
}
