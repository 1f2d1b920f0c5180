package dai.barcode.dym.com.daibarcode.model;

import java.util.List;
import java.util.Map;

/**
 * A parsed reply of the web service: its error code ("00" when done) and message, and its data
 * as one map (a guest) or a list of maps (bottles or statistics).
 */
public class GenericServiceResponse {

    /**
     * "00" when the call succeeded, and "01" in LiquorTest for a bottle the service doesn't know.
     */
    private String errorCode;
    private String errorMessage;
    private Map<String, String> data;
    /**
     * LiquorTest reads both bottles and bottle queries from this list and never from data.
     */
    private List<Map<String, String>> dataL;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<Map<String, String>> getDataL() {
        return dataL;
    }

    public void setDataL(List<Map<String, String>> dataL) {
        this.dataL = dataL;
    }
}
