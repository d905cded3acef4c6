/*
 * Holds the IP access rules for one caller: a whole-network flag, an IPv4 policy value with
 * whitelist and blacklist ranges, and an IPv6 policy value with its own two lists. The lists start
 * null and are created on the first add call, or replaced whole by the setters. The getMap methods
 * turn one list into maps with "fromIp" and "toIp" keys, one map per range.
 */
package kd.bos.openapi.base.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public class IpinfoModel {

    private static final String FROM_IP = "fromIp";
    private static final String TO_IP = "toIp";
    /**
     * Each map built below holds exactly the two keys "fromIp" and "toIp", so it is sized for two
     * entries.
     */
    private static final int INIT_SIZE = 2;

    private boolean noLimitAccess;//是否支持全网段访问
    private int sense;//执行策略
    private List<IpModel> list;//白名单
    private List<IpModel> blackList;//黑名单
    private int ipv6Sense;//v6执行策略
    private List<IpModel> ipv6WhiteList;//v6白名单
    private List<IpModel> ipv6BlackList;//v6黑名单

    public List<Map<String,String>> getMapList(){
        if(CollectionUtils.isEmpty(getList())){
            return Collections.emptyList();
        }

        List<Map<String,String>> res = new ArrayList<Map<String,String>>(getList().size());
        for(IpModel ip : getList()){
            Map<String,String> ipMap = new HashMap<String,String>(INIT_SIZE);
            ipMap.put(FROM_IP,ip.getFromIp());
            ipMap.put(TO_IP,ip.getToIp());
            res.add(ipMap);
        }

        return res;
    }

    /**
     * Same conversion as getMapList, applied to the IPv4 blacklist.
     */
    public List<Map<String,String>> getMapBlackList(){
        if(CollectionUtils.isEmpty(getBlackList())){
            return Collections.emptyList();
        }

        List<Map<String,String>> res = new ArrayList<Map<String,String>>(getBlackList().size());
        for(IpModel ip : getBlackList()){
            Map<String,String> ipMap = new HashMap<String,String>(INIT_SIZE);
            ipMap.put(FROM_IP,ip.getFromIp());
            ipMap.put(TO_IP,ip.getToIp());
            res.add(ipMap);
        }

        return res;
    }

    /**
     * Same conversion, applied to the IPv6 blacklist.
     */
    public List<Map<String,String>> getMapIPv6BlackList(){
        if(CollectionUtils.isEmpty(getIpv6BlackList())){
            return Collections.emptyList();
        }

        List<Map<String,String>> res = new ArrayList<Map<String,String>>(getIpv6BlackList().size());
        for(IpModel ip : getIpv6BlackList()){
            Map<String,String> ipMap = new HashMap<String,String>(INIT_SIZE);
            ipMap.put(FROM_IP,ip.getFromIp());
            ipMap.put(TO_IP,ip.getToIp());
            res.add(ipMap);
        }
        return res;
    }

    /**
     * Same conversion, applied to the IPv6 whitelist.
     */
    public List<Map<String,String>> getMapIPv6WhiteList(){
        if(CollectionUtils.isEmpty(getIpv6WhiteList())){
            return Collections.emptyList();
        }

        List<Map<String,String>> res = new ArrayList<Map<String,String>>(getIpv6WhiteList().size());
        for(IpModel ip : getIpv6WhiteList()){
            Map<String,String> ipMap = new HashMap<String,String>(INIT_SIZE);
            ipMap.put(FROM_IP,ip.getFromIp());
            ipMap.put(TO_IP,ip.getToIp());
            res.add(ipMap);
        }
        return res;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show up here.
     */
    public void setList(List<IpModel> list) {
        this.list = list;
    }

    /**
     * Creates the whitelist on first use, so a model that never receives a range keeps getList()
     * returning null. Entries are built with "0" as the third IpModel argument.
     */
    public void add(String fromIp, String toIp){
        if(list == null){
            list = new ArrayList<IpModel>();
        }

        IpModel ipModel = new IpModel(fromIp,toIp,"0");
        list.add(ipModel);
    }

    /**
     * Creates the blacklist on first use, like add, but builds each entry with "1" as the third
     * IpModel argument.
     */
    public void addBlack(String fromIp, String toIp){
        if(blackList == null){
            blackList = new ArrayList<IpModel>();
        }

        IpModel ipModel = new IpModel(fromIp,toIp,"1");
        blackList.add(ipModel);
    }

    /**
     * Only the policy string "1" sends the range to the IPv6 blacklist. Any other value, null
     * included, sends it to the IPv6 whitelist, because "1".equals(policy) is false for null. Each
     * target list is created on first use.
     */
    public void addIPv6(String policy, String fromIp, String toIp) {
        if ("1".equals(policy)) {
            if (this.ipv6BlackList == null) {
                this.ipv6BlackList = new ArrayList<>();
            }
            IpModel ipModel = new IpModel(fromIp, toIp, "0");
            ipv6BlackList.add(ipModel);
        } else {
            if (this.ipv6WhiteList == null) {
                this.ipv6WhiteList = new ArrayList<>();
            }
            IpModel ipModel = new IpModel(fromIp, toIp, "0");
            ipv6WhiteList.add(ipModel);
        }
    }

    public List<IpModel> getBlackList() {
        return blackList;
    }

    public void setBlackList(List<IpModel> blackList) {
        this.blackList = blackList;
    }

    public List<IpModel> getList() {
        return list;
    }

    public boolean isNoLimitAccess() {
        return noLimitAccess;
    }

    public void setNoLimitAccess(boolean noLimitAccess) {
        this.noLimitAccess = noLimitAccess;
    }

    public int getSense() {
        return sense;
    }

    public void setSense(int sense) {
        this.sense = sense;
    }


    public List<IpModel> getIpv6WhiteList() {
        return ipv6WhiteList;
    }

    public void setIpv6WhiteList(List<IpModel> ipv6WhiteList) {
        this.ipv6WhiteList = ipv6WhiteList;
    }

    public List<IpModel> getIpv6BlackList() {
        return ipv6BlackList;
    }

    public void setIpv6BlackList(List<IpModel> ipv6BlackList) {
        this.ipv6BlackList = ipv6BlackList;
    }

    public int getIpv6Sense() {
        return ipv6Sense;
    }

    public void setIpv6Sense(int ipv6Sense) {
        this.ipv6Sense = ipv6Sense;
    }
}
