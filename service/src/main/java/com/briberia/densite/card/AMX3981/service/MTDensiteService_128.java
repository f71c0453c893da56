/*
 * Runs one card's service on top of MTDensiteService_3981, adding control of eight AES sample rate
 * converters and SD line-insertion conflict warnings. The constructor sets up a 16-channel mixer
 * helper and a video metadata helper, and getEntries turns the parsed firmware version into
 * serviceVersion, feature flags and a panel name. Later steps read serviceVersion:
 * getInitializationCommands sends nothing when it is -1. Converter status arrives as opcode 4230
 * and is decoded in processAesSRConvMessage. Writes come through the setSRConv_0..7 handlers bound
 * in registerSpecificHandlers and go out as opcode 4231. Both directions share the cached bit
 * field aesSRConvByte.
 */
package com.briberia.densite.card.AMX3981.service;

import com.briberia.densite.card.AMX3981.ui.AMX3981_128;
import com.briberia.densite.card.MuxDemux3XX1.service.Common_3901StaticParameters;
import com.briberia.densite.card.MuxDemux3XX1.service.MTDensiteService_3981;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteServiceUtils;
import com.briberia.densite.coreconstants.ParameterConstantsHelper;
import com.briberia.feature.fingerprint.common.FingerprintFeature;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.audiomixer.MixerParamClass;
import com.briberia.module.videometadata.VideoMetadataClass;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.ServiceInfo;

import org.apache.log4j.Logger;

public class MTDensiteService_128 extends MTDensiteService_3981 {
    private static final Logger log = Logger.getLogger(MTDensiteService_128.class);
    private static final long serialVersionUID = 1L;

    /**
     * Highest firmware major version getEntries accepts; a major above it, unless caught first by
     * the 0 or 9 checks, gets serviceVersion -1.
     */
    private static final int SUPPORTED_MAJOR = 3;
    /**
     * At the supported major, a middle version above this value sets deprecated but is still
     * served.
     */
    private static final int SUPPORTED_MIDDLE = 0;
    /**
     * One bit per AES channel, where a set bit means the converter is off. It is overwritten by
     * each status message and by each write.
     */
    private byte aesSRConvByte; 
    /**
     * Filled once by the static initializer and shared by every instance; fillSpecificMapInfos
     * copies its entries into each info map.
     */
    static Map staticMapSpecific  = new HashMap() ;      
    
    static{
        initSpecificStaticMap();
    }

    /**
     * Each helper is created and configured in its own try block, so a failure is only logged and
     * construction goes on; a helper that fails to construct stays null.
     */
    public MTDensiteService_128() throws RemoteException
    {
        super();
        log.info(getStartMessage());
        try {
            mixerParamClass = new MixerParamClass();
        } catch (Exception e) {
            log.error("Error creating "+MixerParamClass.class.getName());
        }
        if (mixerParamClass != null) {
            try {
                mixerParamClass.setGenericParamOwner(this);
                mixerParamClass.setChannelCount(16);
                mixerParamClass.initialize();

            } catch (Exception e) {
                log.error("Error configuring "+MixerParamClass.class.getName());
            }
        }    
        
        try {
            vidMDClass = new VideoMetadataClass();
        } catch (Exception e) {
            log.error("Error creating "+VideoMetadataClass.class.getName());
        }
        if (vidMDClass != null) {
            try {
                vidMDClass.setGenericParamOwner(this);
                vidMDClass.setVideoMetadataType(0);
                vidMDClass.initialize();
            } catch (Exception e) {
                log.error("Error configuring "+VideoMetadataClass.class.getName());
            }
        }  
        // The count must be set before initDolbyEOffsetStr, which receives it as its argument.
        dolbyAlignmentCount=16;
        initDolbyEOffsetStr(dolbyAlignmentCount);
    }
    
    /*******************************************************************************/
    // implementing abstract methods
    /*******************************************************************************/  
    protected String getSignatureHandlerFeedName(){
        // The feed name depends on which fingerprint URI scheme is active; the pre-4.4.0 scheme
        // uses the name carrying the device prefix.
        if (FingerprintFeature.isPre440FingerprintURIs()){
            return "AMX3981_Input";
        }else{
            return "Input";
        }
    }

    /**
     * Each of the eight sample rate converter keys is bound by reflection to the method named
     * setSRConv_<i> taking (String, Object), so renaming those methods or changing their
     * parameters breaks the binding. Since the try wraps the whole loop, an exception logs and
     * skips the remaining registrations.
     */
    protected void registerSpecificHandlers() {
        try {
            Class[] params = new Class[]{Class.forName("java.lang.String"),
                                        Class.forName("java.lang.Object")};
            for (int i = 0; i < 8; i++) {
                registerHandler(serviceCommands,AUD_SAMPLE_RATE_CONV_AES[i], "setSRConv_"+i, params);
            }
        } 
        catch (Exception ex) {
            log.error("registerSpecificHandlers",ex);
        }
    } 
    public String getDeviceName(){
        return "AMX-3981";
    }
    protected void initAlarms() {
        initAlarms(deviceName);
    }
    /**
     * Adds no hard alarms for this device.
     */
    protected void initHardAlarms(String device) {
    }
    protected boolean isOutChannelEnabled(){ 
        return true;
    }

    /*******************************************************************************/
    // update / initializations
    /*******************************************************************************/  
    protected Entry[] getEntries() {
        // parseVersion must run first, because every branch below reads majorVersion,
        // middleVersion and minorVersion. Example: firmware 2.0.3 takes the major 2, middle 0
        // branch, where minor 3 > 0 gives serviceVersion 201 and lipsync support. The panel is
        // then "AMX3981_128_201" or "AMX3981_128_2", depending on lipsyncSupported_Factory.
        parseVersion();
        String basePanelName = "AMX3981_128";
        String panelName = null;

        // The order matters. Major versions 0 and 9 are checked before the SUPPORTED_MAJOR test,
        // because 9 is greater than 3 and would otherwise fall into the unsupported branch. A 9.0
        // version with a minor above 9, or any other 9.x, still ends there and gets serviceVersion
        // -1.
        if (majorVersion==0) {
            serviceVersion = 200;
        } else if (majorVersion==9 && middleVersion==0 && minorVersion<=9) { // 9.0.0 - 9.0.9
            serviceVersion =100;
        } else if (majorVersion==9 && middleVersion==1){ // 9.1.x
            serviceVersion =910;
            lipsyncSupported = true;
            checkForLipsyncFactory();
        } else if (SUPPORTED_MAJOR>=majorVersion) {
            if (majorVersion==1) { // 1.0.0 - 1.9.9
                serviceVersion = 100;
            } else if (majorVersion==2) {
                    if (middleVersion==0){ // 2.0.x
                        serviceVersion = 200;
                        if (minorVersion>0) {
                            serviceVersion = 201;
                        }    
                        lipsyncSupported = true;
                        checkForLipsyncFactory();
                    } else { // 2.1.0 - x
                        serviceVersion =201;
                        lipsyncSupported = true;
                        checkForLipsyncFactory();
                    }
            } else if (majorVersion==3){
                    serviceVersion =300;
                    if(middleVersion>=1){
                        serviceVersion =310;
                    }
                    lipsyncSupported =true;
                    checkForLipsyncFactory();
                    automaticPresetRecallSupported = true;
                    automaticPresetInputSelectionSupported = true;
                    fiberModuleInfoSupported = true;
                    afdSubstitutionSDHDSupported =true;
                    // With SUPPORTED_MIDDLE at 0, any 3.1 or later firmware is marked deprecated
                    // while still getting serviceVersion 310.
                    if(SUPPORTED_MAJOR==majorVersion && SUPPORTED_MIDDLE <middleVersion){
                        deprecated=true;
                    }
            }//NORMAL FLOW.
        } else { // majorVersion > SUPPORTED_MAJOR
            // let it run, and provide a warning update so that user may be informed that his firmware version is not acceptable.
            // N.B. The service will not process UDP messages anymore.
            serviceVersion = -1;
            // With this flag cleared the service keeps running, but it only shows the firmware
            // warning panel.
            canProcessUpdate = false;
        }
        abusSupported = false;
        // Only 300 and 310 turn loudness meter metadata off; -1, 100, 200, 201 and 910 leave it
        // on.
        if ((serviceVersion >= 300) && (serviceVersion!=910)) {
            loudnessMeterMetadataSupported = false;
        } else {
            loudnessMeterMetadataSupported = true;  
        }  
        // 910 is tested before the ">= 300" branch, since it would otherwise get the "_300" panel.
        // A version of 2.x gives 200 or 201 and lands in the lipsync-dependent branch.
        if (serviceVersion == -1) {
            panelName = "FirmwareWarningPanel" ;
        } else if (serviceVersion == 100) {   // 1.x.x
            panelName = basePanelName;
        } else if (serviceVersion == 910) { // 9.1.x
            panelName = basePanelName+"_910";
        } else if (serviceVersion >= 200 && serviceVersion < 300) {
            panelName = basePanelName + (lipsyncSupported_Factory ? "_201":"_2") ;
        } else if(serviceVersion >= 300){
            panelName = basePanelName+"_300";
        }
        abusSupported = false;
        ServiceInfo serviceInfo = createServiceInfo(deviceName, deviceName, "9.12", "0922-0100-100", "9.1.2");
        
        return createEntries(deviceName, "3G/HD/SD 8 AES Audio & Metadata Embedder", panelName, serviceInfo, panelName, AMX3981_128.class);
    }//----------------------------------------------------------------------------------
    protected MTDensiteCommand[] getInitializationCommands() {
        // Returns null rather than an empty array, so callers get no command list at all for an
        // unsupported version.
        if (serviceVersion == -1) { // unsupported firmware: do not send any commands to the hardware
            return null;
        }
        ArrayList lst = new ArrayList();
        // The common commands come first; the sample rate converter status request is appended
        // after them.
        prepareCommonCommands(lst);
        // request the AES sample rate converter status
        lst.add(createCommand(new byte[]{16, -123},10));
        MTDensiteCommand[] cmds = new MTDensiteCommand[lst.size()];
        lst.toArray(cmds);
        
        return cmds;
    }
    @Override
    protected boolean messageReceived(MTDensiteCommand message, Map exMap) {
        // The parent gets the first chance at every message. Only when it declines is opcode 4230
        // handled here, and any other opcode returns false to mark the message as unhandled.
        if (!super.messageReceived(message, exMap)){
           switch(message.opcode){
                   case 4230: return processAesSRConvMessage(message.message,exMap);
                   default: return false;
           }
        }else{
            return true;
        }
    }
    /**
     * Reads only data[0], so a status message must carry at least one byte.
     */
    private boolean processAesSRConvMessage(byte[] data, Map exMap){
        // The raw byte is cached so that setSRConv can rebuild a write from the last known
        // state of all eight channels. Bit i is AES channel i. For example, a byte of 0x05 gives
        // channels 0 and 2 a value of 0 (off) and the other six a value of 1 (on).
        aesSRConvByte=data[0];
            for (int i = 0; i < 8; i++) {
                // a cleared bit means the converter is on
                int v = ((data[0]>>i)&1); 
                v=(v==0)?1:0;
                // Only channels whose decoded value differs from aesSRConvVal are put into exMap,
                // so unchanged channels publish nothing.
                if (aesSRConvVal[i] != v) {
                    aesSRConvVal[i] = v;
                    exMap.put(AUD_SAMPLE_RATE_CONV_AES[i],ServiceConstants.IntegerParams[v]);
                }
            }
        // Runs on every status message, whether or not any channel changed.
        processAudioDelay(exMap,true);
        return true;
    }

    /** 0,1 on/off  */   
    public void setSRConv_0(String type, Object val) {
        setSRConv(0,AUD_SAMPLE_RATE_CONV_AES[0],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_1(String type, Object val) {
        setSRConv(1,AUD_SAMPLE_RATE_CONV_AES[1],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_2(String type, Object val) {
        setSRConv(2,AUD_SAMPLE_RATE_CONV_AES[2],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_3(String type, Object val) {
        setSRConv(3,AUD_SAMPLE_RATE_CONV_AES[3],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_4(String type, Object val) {
        setSRConv(4,AUD_SAMPLE_RATE_CONV_AES[4],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_5(String type, Object val) {
        setSRConv(5,AUD_SAMPLE_RATE_CONV_AES[5],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_6(String type, Object val) {
        setSRConv(6,AUD_SAMPLE_RATE_CONV_AES[6],type,val);
    }//----------------------------------------------------------------------------------
    /** 0,1 on/off  */   
    public void setSRConv_7(String type, Object val) {
        setSRConv(7,AUD_SAMPLE_RATE_CONV_AES[7],type,val);
    }//----------------------------------------------------------------------------------
    /**
     * val must hold an Integer, or the cast throws. getNewIntVal receives the current value of
     * this channel and the range 0 to 1. A result of Integer.MAX_VALUE returns here without
     * sending anything.
     */
    private void setSRConv(int idx, String key, String type, Object val) {
        int v = (Integer) val;
        v = DensiteByteParser.getNewIntVal(type, v, aesSRConvVal[idx], 0, 1);
        if (v == Integer.MAX_VALUE) return;
        // The value is inverted to match the card's bit sense: asking channel 3 for 1 (on) writes
        // a 0 into bit 3.
        v=(v==0)?1:0;
        // The other seven bits come from the last received status byte or the last write, which
        // is kept so that writes made before the card's reply build on each other.
        int tmp = DensiteByteParser.insertBitInByte(aesSRConvByte,v, idx);
        aesSRConvByte = (byte)tmp;
        // The message carries the full eight-channel byte, so a stale aesSRConvByte would also
        // rewrite the other seven channels with stale values.
        byte[] msg = new byte[3];
        msg[0] = 16;
        msg[1] = -121; msg[2] = (byte)tmp;
        setCommand(4231, msg, key ,false);
    }//----------------------------------------------------------------------------------

    /**
     * The timecode line and insertion entries are defaults: the line has a single choice "0", and
     * the second insertion label is replaced later by inputFormatChanged.
     */
    protected void fillSpecificMapInfos(Map infoMap) {
        MTChoiceInfo chInfo = new MTChoiceInfo();
        {
            //Added here as default values.
            chInfo.name = "SD Insertion Line";
            chInfo.choices = new MTChoice[1];
            chInfo.choices[0] = new MTChoice(String.valueOf(0),null,true);
            infoMap.put("vTCLine_INFO",new MTParameter(chInfo,22,true,2));
        }
        {
            //Added here as default values.
            chInfo = new MTChoiceInfo();
            chInfo.name = "Insertion";
            chInfo.choices = new MTChoice[2];
            chInfo.choices[0] = new MTChoice(LEX.GenericKeys[19],null,true);
            chInfo.choices[1] = new MTChoice(LEX.GenericKeys[75],null,true);
            infoMap.put("vTCOp_INFO",new MTParameter(chInfo,22,true,2));
        }

        {
            MTStatusInfo stInfo = new MTStatusInfo();
            stInfo.name = LEX.GenericTitles[31];
            stInfo.status = new MTStatus[AMX3891_REARS.length];

            // The first eight rear types get status value 1 and every later one gets 3.
            for (int i=0;i< AMX3891_REARS.length;i++){
                if(i>7){
                    stInfo.status[i]=new MTStatus(AMX3891_REARS[i],null,3);    
                }else{
                    stInfo.status[i]=new MTStatus(AMX3891_REARS[i],null,1);    
                }
                
            }
            infoMap.put("dRearType_INFO", new MTParameter(stInfo,23,true,1));
            
        }
        {
            MTStatusInfo stInfo = new MTStatusInfo();
            stInfo.name = "DVITC Presence on Insertion Line ( SD )";
            stInfo.status = Common_3901StaticParameters.onOffStatus;
            
            infoMap.put("dDVITCMonitoring_INFO", new MTParameter(stInfo,23,true,1));
        }
        
        // Goes last, so any key shared with an entry put above is replaced by the static one.
        infoMap.putAll(staticMapSpecific);
    }
    
    /**
     * Treats in1Format 0 and 1 as SD, the same test checkConflictMessage uses. The label is
     * changed in place on the stored parameter, and the parameter is republished on every call,
     * even when the label did not change. Nothing happens if "vTCOp_INFO" is not registered.
     */
    protected void inputFormatChanged(Map exMap) {
        MTParameter p = (MTParameter)parameters.get("vTCOp_INFO");
        if(p!=null){
            MTChoiceInfo info = (MTChoiceInfo)p.getValue();
            boolean isSD = in1Format==0 || in1Format==1;
            if(isSD){
                info.choices[1].label = LEX.GenericKeys[75];
                exMap.put("vTCOp_INFO" ,p);
            } else{
                info.choices[1].label ="BOTH";
                exMap.put("vTCOp_INFO" ,p);
            }
        }
    }
    /**
     * Uses alarms 8 to 15, one per AES input, so alarms must hold at least 16 entries.
     */
    protected void initAesPresAlarms(ServiceAlarmGroup grpAudio){
        ServiceAlarmGroup grpAudioAESPres = new ServiceAlarmGroup("GRP_AES_PRESENCE","AES Presence");
        //add to audio group
        grpAudio.addAlarmGroup(grpAudioAESPres);
        //AES Group
        for (int i=8; i < 16; i++){
            grpAudioAESPres.addLeafAlarm (alarms[i]);
        }
    }
    /**
     * Builds the nine choices once, and all four "RALM 1" to "RALM 4" entries share that array, so
     * a change to one entry's choices shows in all four.
     */
    private static void initSpecificStaticMap(){
        MTChoice[] chAlm = new MTChoice[9];
        for (int i=0;i<chAlm.length;i++){
            chAlm[i] = new MTChoice(RALM_CH[i],RALM_CH[i],RALM_CH_RCP200[i],true);
        }
        for (int i=0;i<4;i++){
            MTChoiceInfo chInf = new MTChoiceInfo();
            chInf.name = "RALM "+(i+1) ;
            chInf.choices = chAlm;
            staticMapSpecific.put(IC_StringKeys.METER_ENABLED_INFO[i],new MTParameter(chInf,22,true,2));
        }

    }
    
    protected byte getMembockID() {
        return 78;
    }

    /**
     * Only SD formats 0 and 1 are checked. The VLI line is fixed by format: 14 for format 0 and 11
     * for format 1.
     */
    protected void checkConflictMessage(Map exMap){
        int warning = 0;
        if(in1Format==0 || in1Format == 1){
            boolean tcInsertion = vidMDClass.isTcInsertion();
            int tcInsertionLine = vidMDClass.getLineInsert_SD();
            boolean tcDuplicate = vidMDClass.isTcDuplicate();
            boolean mdInsertion = mdGenerator.isMetadataEmbed(0);
            int mdInsertionLine = vidMDClass.getMetadataInsertionLine(0);
            boolean afdInsertion = vidMDClass.isAfdInsertion();
            int afdInsertionLine = vidMDClass.getAfdInsertionLine();
            boolean vliInsertion = vidMDClass.isVLIInsertion();
            boolean afdPass = vidMDClass.isAfdPass();
            int vliInsertionLine = in1Format==0?14:11;
            if(tcDuplicate){
                int[] tcLines = new int[]{tcInsertionLine,tcInsertionLine+2};
                if(mdInsertion && afdInsertion && tcInsertion && (mdInsertionLine==afdInsertionLine) && (mdInsertionLine==tcLines[0]||mdInsertionLine==tcLines[1])){warning = 4;} 
                else if(afdInsertion && tcInsertion && (afdInsertionLine==tcLines[0]||afdInsertionLine==tcLines[1])){warning = 1;}
                else if(mdInsertion && tcInsertion && (mdInsertionLine==tcLines[0]||mdInsertionLine==tcLines[1])){warning = 2;}
            }
            else{
                if(mdInsertion && afdInsertion && tcInsertion && (mdInsertionLine==afdInsertionLine) && (mdInsertionLine==tcInsertionLine)){warning = 4;}
              else  if(afdInsertion && tcInsertion &&(afdInsertionLine==tcInsertionLine)){warning = 1;} 
              else if(mdInsertion && tcInsertion && (mdInsertionLine==tcInsertionLine)){warning =2;}
            }
            if(warning==0){
                if(mdInsertion && vliInsertion && mdInsertionLine==vliInsertionLine){warning =3;}
                else if(mdInsertion && afdInsertion){warning =7;}
                else if(afdInsertion){warning =5;}
                else if(mdInsertion && mdInsertionLine==vliInsertionLine){warning =6;}
                else if(afdPass && tcInsertion && mdInsertion){warning =11;}
                else if(mdInsertion){warning =9;}
                else if(vliInsertion){warning =8;}
                else if(afdPass && tcInsertion){warning =10;}
                else if(!afdPass && tcInsertion){warning =12;}
            }
        }
        // For formats other than 0 and 1, warning stays 0 and clears any earlier warning. The value is
        // published only when it changes.
        if (mdErrorWarning != warning) {
            mdErrorWarning = warning;
            exMap.put("dWarningLineInsert", ServiceConstants.IntegerParams[mdErrorWarning]);
        }
    } 
    
    @Override
    protected Class<?>[] getSpecificCodebaseClasses() {
        // Lists this card's panel and constant classes, then merges them with those the parent
        // class returns.
        return MTDensiteServiceUtils.mergeClasses(new Class[] {
            AMX3981_128.class,
            ParameterConstantsHelper.class
        }, super.getSpecificCodebaseClasses()); 
    }
}
