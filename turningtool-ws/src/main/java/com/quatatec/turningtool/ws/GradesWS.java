/*
 * Exposes gradebook operations as SOAP web methods: creating a gradebook item, listing items, and
 * posting, overriding or adding to scores one at a time or in batches. Each operation that reaches
 * the site first opens a session with wsLogin using the encrypted credentials and site id. It
 * turns a null session into an AuthenticationException, calls the turning tool logic, and logs out
 * in a finally block once a session was opened. Per-grade GradeExceptions come back as
 * GradingErrorDto values instead of faults: single-score methods return null on success, and batch
 * methods return the list of failed entries. The ByDto variants unpack a SessionGradeDto and
 * delegate to the matching explicit-parameter method.
 */
package com.quatatec.turningtool.ws;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.model.GradebookItemView;
import com.quatatec.turningtool.ws.dto.GradingErrorDto;
import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A web service for storing answers to questions (results) from a gradable quizzes.
 */
@WebService(
        name = "GradesWS",
        targetNamespace = "http://ws.turningtool.quatatec.com/grades",
        serviceName = "GradesService")
public class GradesWS extends AbstractWS {
    @Resource
    WebServiceContext context;
    /**
     * Shared logger that is passed into wsLogin and wsLogout as well as used for this class.
     */
    private static final Log LOG = LogFactory.getLog(GradesWS.class);
    
    /**
     * Creates a gradebook item.
     * 
     * @param encryptedUserId
     *            The encrypted user ID.
     * @param encryptedPassword
     *            The encrypted password.
     * @param siteId
     *            The site ID.
     * @param itemTitle
     *            The item to be created.
     * @param pointsPossible
     *            How many points the item is worth.
     * @throws AuthenticationException
     * @throws SiteConnectException
     */
    @WebMethod
    public GradingErrorDto createGradebookItem(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "itemTitle")
            String itemTitle, @WebParam(name = "pointsPossible")
            double pointsPossible) throws AuthenticationException, SiteConnectException {

        // Checked before login, so a missing or empty title never opens a session. The returned
        // error carries the title as given, which may be null, and no device id.
        if (itemTitle == null || itemTitle.length() == 0) {
            return new GradingErrorDto(itemTitle, null, "You must provide a title for the gradebook item.");
        }

        // Starts as null so the finally block can tell whether a session exists. If wsLogin throws
        // or returns null, there is nothing to log out.
        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            // A null session id is reported as an AuthenticationException. Because the id stays
            // null, the finally block skips wsLogout.
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            try {
                // A null return means the item was created, so callers must treat null as success
                // rather than as a missing answer.
                getTurningToolLogic().createGradebookItem(itemTitle, pointsPossible);
                return null;
            } catch (GradeException e) {
                // Only GradeException becomes an error DTO, with the title and a null device id.
                // AuthenticationException and SiteConnectException still reach the client as
                // faults.
                return new GradingErrorDto(itemTitle, null, e.getMessage());
            }
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    /**
     * Unlike the other operations, this one declares GradeException and lets it propagate as a
     * fault instead of wrapping it in a GradingErrorDto. The item list from the logic layer is
     * returned as is.
     */
    @WebMethod
    public List<GradebookItemView> listGradebookItems(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
            String siteId) throws AuthenticationException, SiteConnectException, GradeException {
        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }
            // The list is obtained before the finally block runs, so logout happens only after the
            // gradebook items have been fetched.
            return getTurningToolLogic().getGradebookItems();
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    /**
     * Posts an individual score to the gradebook.
     *
     * @param encryptedUserId
     *            The encrypted user ID.
     * @param encryptedPassword
     *            The encrypted password.
     * @param siteId
     *            The site ID.
     * @param itemTitle
     *            The gradebook item to store the score in.
     * @param deviceId
     *            The device ID.
     * @param pointsEarned
     *            How many points the student earned.
     * @param pointsPossible
     *            How many points the gradebook item is worth.
     * @throws AuthenticationException
     * @throws SiteConnectException
     */
    @WebMethod
    public GradingErrorDto postIndividualScore(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "itemTitle")
    String itemTitle, @WebParam(name = "deviceId")
    String deviceId, @WebParam(name = "pointsEarned")
    double pointsEarned, @WebParam(name = "pointsPossible")
    double pointsPossible) throws AuthenticationException, SiteConnectException {

        // Title and device id are validated before any login. For example, an empty deviceId
        // returns an error DTO without contacting the site.
        GradingErrorDto result = checkScoreInputs(itemTitle, deviceId);
        if (result != null) {
            return result;
        }

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            try {
                // Both flags are false here for a plain post. overrideIndividualScore sets the
                // first flag and addToIndividualScore sets the second; the methods differ only in
                // those flags.
                getTurningToolLogic().postGrade(itemTitle, deviceId, pointsEarned, pointsPossible, false, false);
                return null;
            } catch (GradeException e) {
                return new GradingErrorDto(itemTitle, deviceId, e.getMessage());
            }
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    @WebMethod
    public GradingErrorDto postIndividualScoreByDto(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDto")
            SessionGradeDto grade) throws AuthenticationException, SiteConnectException {
        // Guards the getter calls below. A null DTO yields an error with placeholder title and
        // device "UNDEFINED" instead of a NullPointerException.
        if (grade == null) {
            return new GradingErrorDto("UNDEFINED", "UNDEFINED", "Can't pass a null DTO as an argument");
        }
        // Delegation means validation, login, posting and logout all happen in
        // postIndividualScore. An empty title or device inside the DTO is therefore caught by
        // checkScoreInputs there.
        return postIndividualScore(encryptedUserId, encryptedPassword, siteId, grade.getItemTitle(),
                grade.getDeviceId(), grade.getPointsEarned(), grade.getPointsPossible());
    }

    /**
     *
     * Overrides an existing score in the gradebook.
     *
     * @param encryptedUserId
     *            The encrypted user ID.
     * @param encryptedPassword
     *            The encrypted password.
     * @param siteId
     *            The site ID.
     * @param itemTitle
     *            The gradebook item to store the score in.
     * @param deviceId
     *            The device ID.
     * @param pointsEarned
     *            How many points the student earned.
     * @param pointsPossible
     *            How many points the gradebook item is worth.
     * @throws AuthenticationException
     * @throws SiteConnectException
     */
    @WebMethod
    public GradingErrorDto overrideIndividualScore(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "itemTitle")
    String itemTitle, @WebParam(name = "deviceId")
    String deviceId, @WebParam(name = "pointsEarned")
    double pointsEarned, @WebParam(name = "pointsPossible")
    double pointsPossible) throws AuthenticationException, SiteConnectException {

        // Same pre-login validation as postIndividualScore, so a rejected input costs no session.
        GradingErrorDto result = checkScoreInputs(itemTitle, deviceId);
        if (result != null) {
            return result;
        }
        /* End Input validation. */

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            try {
                // The first flag is true, which is what distinguishes this override from
                // postIndividualScore; the second flag stays false.
                getTurningToolLogic().postGrade(itemTitle, deviceId, pointsEarned, pointsPossible, true, false);
                return null;
            } catch (GradeException e) {
                return new GradingErrorDto(itemTitle, deviceId, e.getMessage());
            }
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    @WebMethod
    public GradingErrorDto overrideIndividualScoreByDto(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDto")
            SessionGradeDto grade) throws AuthenticationException, SiteConnectException {
        // A null DTO is answered with "UNDEFINED" placeholders before any field is read.
        if (grade == null) {
            return new GradingErrorDto("UNDEFINED", "UNDEFINED", "Can't pass a null DTO as an argument");
        }
        // Forwards the DTO's fields to overrideIndividualScore, which performs validation and
        // session handling.
        return overrideIndividualScore(encryptedUserId, encryptedPassword, siteId, grade.getItemTitle(),
                grade.getDeviceId(), grade.getPointsEarned(), grade.getPointsPossible());
    }

    /**
     *
     * Adds to an existing score in the gradebook.
     *
     * @param encryptedUserId
     *            The encrypted user ID.
     * @param encryptedPassword
     *            The encrypted password.
     * @param siteId
     *            The site ID.
     * @param itemTitle
     *            The gradebook item to store the score in.
     * @param deviceId
     *            The device ID.
     * @param pointsEarned
     *            How many points the student earned.
     * @param pointsPossible
     *            How many points the gradebook item is worth.
     * @throws AuthenticationException
     * @throws SiteConnectException
     */
    @WebMethod
    public GradingErrorDto addToIndividualScore(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "itemTitle")
    String itemTitle, @WebParam(name = "deviceId")
    String deviceId, @WebParam(name = "pointsEarned")
    double pointsEarned, @WebParam(name = "pointsPossible")
    double pointsPossible) throws AuthenticationException, SiteConnectException {

        // Same pre-login validation as the other single-score methods.
        GradingErrorDto result = checkScoreInputs(itemTitle, deviceId);
        if (result != null) {
            return result;
        }
        /* End Input validation. */

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            try {
                // Only the second flag is true here, the reverse of overrideIndividualScore.
                getTurningToolLogic().postGrade(itemTitle, deviceId, pointsEarned, pointsPossible, false, true);
                return null;
            } catch (GradeException e) {
                return new GradingErrorDto(itemTitle, deviceId, e.getMessage());
            }
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    @WebMethod
    public GradingErrorDto addToIndividualScoreByDto(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDto")
            SessionGradeDto grade) throws AuthenticationException, SiteConnectException {
        // A null DTO is answered with "UNDEFINED" placeholders before any field is read.
        if (grade == null) {
            return new GradingErrorDto("UNDEFINED", "UNDEFINED", "Can't pass a null DTO as an argument");
        }
        // Forwards the DTO's fields to addToIndividualScore, which performs validation and session
        // handling.
        return addToIndividualScore(encryptedUserId, encryptedPassword, siteId, grade.getItemTitle(),
                grade.getDeviceId(), grade.getPointsEarned(), grade.getPointsPossible());
    }

    /**
     *
     * Posts grade to the gradebook.
     *
     * @param encryptedUserId
     *            The encrypted user ID.
     * @param encryptedPassword
     *            The encrypted password.
     * @param siteId
     *            The site id.
     * @param grades
     *            Grades to be posted.
     */
    @WebMethod
    public List<GradingErrorDto> postScores(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDtos")
            List<SessionGradeDto> grades) throws AuthenticationException, SiteConnectException {

        // Collects one DTO per failed entry. An empty list means every entry was posted.
        List<GradingErrorDto> errors = new ArrayList<GradingErrorDto>();

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            // One session covers the whole batch. Entries are handed to postGrade directly and do
            // not pass through checkScoreInputs.
            for (SessionGradeDto sessionGrade : grades) {
                String itemTitle = sessionGrade.getItemTitle();
                String deviceId = sessionGrade.getDeviceId();

                // Each entry has its own try, so a failure on one grade does not stop the rest.
                // For example, with three entries where only the second fails, the list returned
                // holds one DTO for that second entry.
                try {
                    getTurningToolLogic().postGrade(itemTitle, deviceId, sessionGrade.getPointsEarned(),
                            sessionGrade.getPointsPossible(), false, false);
                } catch (GradeException e) {
                    // The error is keyed by the entry's title and device id, so the caller can
                    // match it back to the submitted grade.
                    errors.add(new GradingErrorDto(itemTitle, deviceId, e.getMessage()));
                }
            }

            // Returned from inside the try; the finally block still logs out before the list
            // reaches the caller.
            return errors;
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }
    
    /**
     * Batch post like postScores, but each entry's user id is first resolved through the external
     * logic. The resolved id is then passed to the seven-argument postGrade.
     */
    @WebMethod
    public List<GradingErrorDto> postScoresRM(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDtos")
    List<SessionGradeDto> grades) throws AuthenticationException, SiteConnectException {

        List<GradingErrorDto> errors = new ArrayList<GradingErrorDto>();

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            // Every entry is processed within the single session opened above, and failures
            // accumulate in errors.
            for (SessionGradeDto sessionGrade : grades) {
                String itemTitle = sessionGrade.getItemTitle();
                String deviceId = sessionGrade.getDeviceId();

                try {
                    // The current location id is looked up again for every entry and used to
                    // resolve the entry's user id. Because the lookup sits inside the same try as
                    // postGrade, any GradeException raised in this block is recorded against the
                    // entry.
                    String userId = getExternalLogic().getUserIdByUserEid(
                            getExternalLogic().getCurrentLocationId(),
                            sessionGrade.getUserId());

                    // Same flags as postScores, plus the resolved user id as the last argument.
                    getTurningToolLogic().postGrade(itemTitle, deviceId, sessionGrade.getPointsEarned(),
                            sessionGrade.getPointsPossible(), false, false, userId);
                } catch (GradeException e) {
                    errors.add(new GradingErrorDto(itemTitle, deviceId, e.getMessage()));
                }
            }

            return errors;
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    /**
     * Batch counterpart of overrideIndividualScore: every entry is posted with the first flag true
     * under one session.
     */
    @WebMethod
    public List<GradingErrorDto> postScoresOverrideAll(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDtos")
            List<SessionGradeDto> grades) throws AuthenticationException, SiteConnectException {

        List<GradingErrorDto> errors = new ArrayList<GradingErrorDto>();

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            for (SessionGradeDto sessionGrade : grades) {
                String itemTitle = sessionGrade.getItemTitle();
                String deviceId = sessionGrade.getDeviceId();
                try {
                    // Unlike postScoresOverrideAllRM, no user id is resolved; grades are posted by
                    // device id with the first flag true.
                    getTurningToolLogic().postGrade(itemTitle, 
                            deviceId, 
                            sessionGrade.getPointsEarned(),
                            sessionGrade.getPointsPossible(), 
                            true,
                            false);
                } catch (GradeException e) {
                    // Failures are recorded per entry and the loop moves on, so the list holds
                    // only the entries that failed.
                    errors.add(new GradingErrorDto(itemTitle, deviceId, e.getMessage()));
                }
            }

            return errors;
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }
    
    /**
     * Combines postScoresOverrideAll and postScoresRM: each entry's user id is resolved, then the
     * grade is posted with the first flag true.
     */
    @WebMethod
    public List<GradingErrorDto> postScoresOverrideAllRM(@WebParam(name = "encryptedUserId")
    String encryptedUserId, @WebParam(name = "encryptedPassword")
    String encryptedPassword, @WebParam(name = "siteId")
    String siteId, @WebParam(name = "sessionGradeDtos")
    List<SessionGradeDto> grades) throws AuthenticationException, SiteConnectException {

        List<GradingErrorDto> errors = new ArrayList<GradingErrorDto>();

        String currentSessionId = null;
        try {
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
            if (currentSessionId == null) {
                throw new AuthenticationException("Session creation failed.");
            }

            for (SessionGradeDto sessionGrade : grades) {
                String itemTitle = sessionGrade.getItemTitle();
                String deviceId = sessionGrade.getDeviceId();
                try {
                    // The resolution happens inside the per-entry try, so any GradeException
                    // raised here is recorded and the next entry still runs.
                    String userId = getExternalLogic().getUserIdByUserEid(
                            getExternalLogic().getCurrentLocationId(),
                            sessionGrade.getUserId());
                    
                    // Seven-argument form: the flags match postScoresOverrideAll and the resolved
                    // user id is appended.
                    getTurningToolLogic().postGrade(itemTitle, deviceId, sessionGrade.getPointsEarned(),
                            sessionGrade.getPointsPossible(), true, false, userId);
                } catch (GradeException e) {
                    errors.add(new GradingErrorDto(itemTitle, deviceId, e.getMessage()));
                }
            }

            return errors;
        } finally {
            if (currentSessionId != null) {
                wsLogout(currentSessionId, LOG);
            }
        }
    }

    // -------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------

    private GradingErrorDto checkScoreInputs(String itemTitle, String deviceId) {
        // The title is checked before the device id, so only the first problem is reported. For
        // example, title "" with device "" yields ("UNSPECIFIED", "", "You must specify an item
        // title"), and title "Quiz 1" with a null device yields ("Quiz 1", "UNSPECIFIED", "You
        // must specify a device id").
        if (itemTitle == null || itemTitle.length() == 0) {
            return new GradingErrorDto("UNSPECIFIED", deviceId, "You must specify an item title");
        }
        if (deviceId == null || deviceId.length() == 0) {
            return new GradingErrorDto(itemTitle, "UNSPECIFIED", "You must specify a device id");
        }
        // A null result means both inputs are non-empty, and callers go on to log in.
        return null;
    }
}
