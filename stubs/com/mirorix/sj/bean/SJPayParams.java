// Stand-in for the host SDK's com.mirorix.sj.bean.SJPayParams (the host SDK is not served): a
// game's payment (SJSDK.pay); SJPay adds the host's order id and extension before handing it to
// the pay plug-in.
package com.mirorix.sj.bean;

public class SJPayParams {

    private String productId;
    private String productName;
    private String productDesc;
    private float price;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String zoneId;
    private String serverId;
    private String serverName;
    private String extension;
    private String orderID;
    private String sj_extension;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getSj_extension() {
        return sj_extension;
    }

    public void setSj_extension(String sj_extension) {
        this.sj_extension = sj_extension;
    }

    @Override
    public String toString() {
        return "SJPayParams{productId=" + productId + ", productName=" + productName + ", productDesc=" + productDesc
                + ", price=" + price + ", roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel
                + ", zoneId=" + zoneId + ", serverId=" + serverId + ", serverName=" + serverName + ", extension="
                + extension + ", orderID=" + orderID + ", sj_extension=" + sj_extension + "}";
    }
}
