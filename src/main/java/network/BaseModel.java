package network;

/**
 * Base of the models the VPN server-list service returns (VpnServerItem extends it).
 */
public class BaseModel {
}
