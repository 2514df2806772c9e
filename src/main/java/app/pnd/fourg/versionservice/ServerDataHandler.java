package app.pnd.fourg.versionservice;

import app.appnext.softwareupdateapi.response.AppDetailsResponse;
import app.pnd.fourg.versionservice.response.CheckUpdateResponse;

import com.google.gson.Gson;

import engine.app.PrintLog;
import engine.app.ecrypt.MCrypt;
import engine.app.rest.response.DataResponse;

import java.util.ArrayList;

public class ServerDataHandler {

    private Gson gson = new Gson();
    private MCrypt crypto = new MCrypt();


    /**
     * The callback fires only when status is "0" and app_details is non-empty. It receives a new
     * ArrayList copied from the response.
     */
    private void parseUpdateData(String response, checkUpdateFound checkUpdateFound) {
        if (response != null) {
            CheckUpdateResponse mResp = gson.fromJson(response, CheckUpdateResponse.class);

            if (mResp.status.equals("0") && mResp.app_details.size() > 0) {
                ArrayList<AppDetailsResponse> mUpdateList = new ArrayList<AppDetailsResponse>(mResp.app_details);
                System.out.println("ServerDataHandler.parseDecryptUpdateData " + mUpdateList.size());
                checkUpdateFound.onUpdateFound(mUpdateList);
            }
        }
    }

    /**
     * Expects JSON whose data field holds encrypted text. It decrypts that text and parses the
     * result as the update response. A null result does nothing. Parsing (an empty answer
     * included) or decryption failures are printed and swallowed, so the callback is not invoked.
     */
    public void checkUpdate(String result, checkUpdateFound checkUpdateFound) {
        if (result != null) {
            try {
                DataResponse mResp = gson.fromJson(result, DataResponse.class);
                PrintLog.print("parsing check update data " + mResp.data);
                // new String(byte[]) decodes with the platform default charset.
                String decryptedData = new String(crypto.decrypt(mResp.data));
                PrintLog.print("parsing check update data decrypt value " + decryptedData);
                parseUpdateData(decryptedData, checkUpdateFound);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface checkUpdateFound {
        public void onUpdateFound(ArrayList<AppDetailsResponse> appDetails);

    }

}
