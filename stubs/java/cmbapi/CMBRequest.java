// Stand-in for CMBRequest of the CMB (China Merchants Bank) pay SDK (package cmbapi), which no
// registry serves: the request fields the app fills in.
package cmbapi;

public class CMBRequest {
    public String requestData;
    public String CMBJumpAppUrl;
    public String CMBH5Url;
    public String method;
    public boolean isShowNavigationBar;
}
