/*
 * Drives a Cedar HID device through a native Windows library loaded with JNA. The first
 * getInstance call copies the 32- or 64-bit DLL from the classpath to a temp file, points
 * jna.library.path at that folder, loads the library with stdcall name mapping and checks for API
 * version 1.0; later calls reuse the loaded instance. getDevice requires exactly one enumerated
 * device and opens it, and the handle it wraps is passed back into processCommand, sendASCIIFile,
 * getDeviceDriveLetter and closeDevice. processCommand and sendASCIIFile exchange ECP packets that
 * ECPCodec encodes and checks. Every native call reports 0 on success, and any other status
 * becomes HSTHIDException.
 */
package syneza.cardtocloud.hst.common;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.win32.StdCallFunctionMapper;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.MultipleDevicesFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Interface with the Cedar HID UART Library via JNA.
 * 
 */
public class CedarHIDAPI {
  private static final String CEDAR_TEMP_DLL_NAME = "cedar_pc_api_tmp";
  private static final int SUPPORTED_CEDAR_MAJOR_VERSION = 1;
  private static final int SUPPORTED_CEDAR_MINOR_VERSION = 0;
  private static final int TSTATUS_SUCCESS = 0;
  private static final int BUFFER_SIZE = 512;
  private static final int CDR_SEND_TIMEOUT = 1000;
  private static final int OUTSTREAM_WRITE_BUF_SIZE = 16384;

  /**
   * Assigned only after init succeeds, so a failed load leaves it null and the next getInstance
   * call tries again.
   */
  private static CedarHIDAPI instance = null;
  private ICedarHIDLib cedarLib = null;

  protected CedarHIDAPI() {
  }

  /** 
   * Interface used to load the native dynamic library.
   */
  private static interface ICedarHIDLib extends Library {
    int CDR_CheckApiVersion(int majorVersion, int minorVersion);
    int CDR_EnumerateDevices(IntBuffer deviceList);
    int CDR_GetDeviceInstanceId(int deviceIndex, ByteBuffer instanceId, int bufferSize);
    int CDR_OpenDevice(ByteBuffer instanceId, IntBuffer handleList);
    int CDR_CloseDevice(int handle);
    int CDR_CheckDeviceConnection(int handle);
    int CDR_SendMessage(int handle, ByteBuffer message, int length, int timeout);
    int CDR_ReceiveMessage(int handle, ByteBuffer message, int bufferSize, IntBuffer length, int timeout);
    int CDR_FindMassStorageDrive(int handle, CharBuffer driveLetter);
  }

  private static InputStream getLibraryInputStream() throws HSTLoadLibraryException {
    AppletLog.log("Checking Platform");
    // The resource is chosen by whether the running JVM is 64-bit.
    if(!Platform.isWindows()) {
      throw new HSTLoadLibraryException("Unsupported Platform");
    }

    final String dllResourcePath = (Platform.is64Bit() ? "winx64/cedar_pc_api_x64.dll" : "win32-x86/cedar_pc_api.dll");
    AppletLog.log("ResourcePath: " + dllResourcePath);
    InputStream dllResource = null;
    try {
      dllResource = CedarHIDAPI.class.getClassLoader().getResourceAsStream(dllResourcePath);
    } catch(Exception e) {
      throw new HSTLoadLibraryException("Exception while acquiring library inputstream: " + e.getMessage());
    }

    if(dllResource == null) {
      throw new HSTLoadLibraryException("Failed to acquire library inputstream");
    }
    return dllResource;
  }

  /**
   * The file is created inside doPrivileged, so the call runs with this code's own permissions.
   * Any exception inside becomes null and is then rethrown as HSTLoadLibraryException.
   * deleteOnExit removes the copy when the JVM exits.
   */
  private static File createTemporaryFile(final String prefix, final String suffix) throws HSTLoadLibraryException {
    File tempDLLFile = 
        AccessController.doPrivileged(new PrivilegedAction<File>() {
          @Override
          public File run() {
            try {
              File f = File.createTempFile(prefix, suffix);
              f.deleteOnExit();
              return f;
            } catch(Exception e) {
              AppletLog.log("Exception while creating temp file: " + e.getMessage());
              return null;
            }
          }
        });

    if(tempDLLFile == null) {
      throw new HSTLoadLibraryException("Failed to create temporary file");
    }

    return tempDLLFile;
  }

  private static void writeInputStreamToFile(InputStream inStream, File outFile) throws IOException {
    byte[] buf = new byte[OUTSTREAM_WRITE_BUF_SIZE];

    int l;
    OutputStream outStream = null;
    try {
      outStream = new FileOutputStream(outFile);
      // Copies in 16 KB chunks until read reports end of stream.
      while( (l = inStream.read(buf)) > 0) {
        outStream.write(buf,0,l);
      }
    } finally {
      if(outStream != null) {
        outStream.close();
      }
    }
  }

  private static File extractDLLFileForLoading() throws HSTLoadLibraryException {

    // createTempFile inserts a generated part into the name, e.g. cedar_pc_api_tmp123.dll, so
    // separate runs do not collide.
    File dllFile = createTemporaryFile(CEDAR_TEMP_DLL_NAME, ".dll");
    InputStream dllResourceStream = null;

    try {
      dllResourceStream = getLibraryInputStream();
      writeInputStreamToFile(dllResourceStream, dllFile);
    } catch(IOException e) {
      throw new HSTLoadLibraryException("Failed to load library: " + e.getMessage());
    } finally {
      if(dllResourceStream != null) {
        try {
          dllResourceStream.close();
        } catch(IOException e) {
          throw new HSTLoadLibraryException("Failed to close resource stream: " + e.getMessage());
        }
      }
    }

    AppletLog.log("Setting jna.library.path to: " + dllFile.getParent());
    // This is set JVM-wide so that loadLibrary, given only the file name, finds the copy in the
    // temp folder.
    System.setProperty("jna.library.path",dllFile.getParent());

    return dllFile;
  }

  private void init(String libName) throws HSTLoadLibraryException {
    HashMap<String,StdCallFunctionMapper> optionMap = new HashMap<String,StdCallFunctionMapper>();
    // Lets the plain interface method names resolve to the stdcall-decorated exports.
    optionMap.put("function-mapper", new StdCallFunctionMapper());
    cedarLib = Native.loadLibrary(libName, ICedarHIDLib.class, optionMap);

    try {
      // The check expects exactly 1. Any exception during the check, including the one thrown just
      // below, is rewrapped with the "Failed to loadLibrary" prefix.
      if(cedarLib.CDR_CheckApiVersion(SUPPORTED_CEDAR_MAJOR_VERSION,SUPPORTED_CEDAR_MINOR_VERSION) != 1) {
        throw new HSTLoadLibraryException("Unexpected version check");
       }
    } catch(Exception e) { throw new HSTLoadLibraryException("Failed to loadLibrary: " + e.getMessage()); }
  }

  /** Get a singleton instance of the class.
   * @return the singleton instance.
   * @throws HSTLoadLibraryException on failure.
   */
  public static synchronized CedarHIDAPI getInstance() throws HSTLoadLibraryException {
    AppletLog.log("getInstance");
    if(instance == null) {
      CedarHIDAPI tmpInstance = new CedarHIDAPI(); 
      tmpInstance.init(extractDLLFileForLoading().getName());
      instance = tmpInstance;
    }
    return instance;
  }

  /* Enumerate the HID devices corresponding to the Cedar HID UART interface.
   * @return number of devices connected.
   * @throws HID exception.
   */
  private int enumerateDevices() throws HSTHIDException {
    IntBuffer deviceList = IntBuffer.allocate(1);
    int status = cedarLib.CDR_EnumerateDevices(deviceList);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("Failed to enumerate devices with status = " + status);
    }
    return(deviceList.get(0));
  }

  /* Get a device handle
   * @param index device index
   * @return device handle
   * @throws HID exception
   */
  private int getHandleForDevice(int index) throws HSTHIDException {
    // The instance ID is written into a 512-byte buffer and passed unchanged to CDR_OpenDevice.
    ByteBuffer instanceId = ByteBuffer.allocate(BUFFER_SIZE);
    int status = cedarLib.CDR_GetDeviceInstanceId(index, instanceId, BUFFER_SIZE);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("Failed to get device instance ID with status = " + status);
    }

    IntBuffer handleList = IntBuffer.allocate(1);
    status = cedarLib.CDR_OpenDevice(instanceId, handleList);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("Failed to open device with status = " + status);
    }

    return(handleList.get(0));
  }

  /* Get a Cedar device by index
   * @param index device index
   * @return Cedar device
   * @throws HST exception
   */
  private HSTCedarDevice getDevice(int index) throws HSTException, HSTHIDException, HSTDeviceUnsupportedException {
    return new HSTCedarDevice(this, getHandleForDevice(index));
  }

  /* Pass message to an HID interface
   * @param handle device handle
   * @param message send packet
   * @return status
   * @throws HID exception
   */
  private int sendMessage(int handle, byte[] message) throws HSTHIDException {
    // The message is decoded with the platform charset for the log only.
    AppletLog.log("Attempting to sendMessage '" + new String(message) + "'");

    int status = cedarLib.CDR_SendMessage(handle, ByteBuffer.wrap(message), message.length, CDR_SEND_TIMEOUT);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("sendMessage failed with status '" + status + "'");
    }

    return status;
  }

  /* Get message from an HID interface
   * @param handle device handle
   * @param message receive packet
   * @return status
   * @throws HID exception
   */
  private int receiveMessage(int handle, ByteBuffer message) throws HSTHIDException {
    AppletLog.log("Attempting to receiveMessage");

    // The received length goes into a buffer that is thrown away, so callers rely on the length
    // field inside the packet itself.
    int status = cedarLib.CDR_ReceiveMessage(handle, message, BUFFER_SIZE, IntBuffer.allocate(1), CDR_SEND_TIMEOUT);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("Failed to receive message with status '" + status + "'");
    }
    return status;
  }

  /* Get the single connected Cedar Device
   * @return Cedar Device
   * @throws CardException
   */
  public HSTCedarDevice getDevice() throws CardException {
    int deviceCount = enumerateDevices();
    
    // Zero devices and more than one device are both refused; only index 0 is ever opened, through
    // the private overload.
    if(deviceCount == 0) throw new HSTDeviceNotFoundException("No device connected");
    if(deviceCount != 1) throw new MultipleDevicesFoundException("Found " + deviceCount + " devices");
    return getDevice(0);
  }

  public void closeDevice(int handle) throws HSTHIDException {
    int status = cedarLib.CDR_CloseDevice(handle);
    if(status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("closeDevice failed with status '" + status + "'");
    }
  }

  public char getDeviceDriveLetter(int handle) throws HSTHIDException {
    CharBuffer driveLetterBuffer = CharBuffer.allocate(1);

    int status = cedarLib.CDR_FindMassStorageDrive(handle, driveLetterBuffer);

    if (status != TSTATUS_SUCCESS) {
      throw new HSTHIDException("Failed to get drive letter with status = " + status);
    }
    return(driveLetterBuffer.get(0));
  }

  /**
   * Sends one COMMAND packet with each 'U' doubled, reads one reply and expects a RESPONSE whose
   * body is "<command> = <value>", then returns the value. For example, command "V" with body "V =
   * 1.2" returns "1.2". The split limit of 2 keeps any further " = " inside the value.
   */
  public String processCommand(int handle, String command)
              throws HSTHIDException, HSTException {

    String result = "";

    try {
      sendMessage(handle, ECPCodec.encodePacket(ECPPacket.Type.COMMAND, command, true));
      ByteBuffer rxMessage = ByteBuffer.allocate(BUFFER_SIZE);
      receiveMessage(handle, rxMessage);
      ECPPacket packet = ECPCodec.decodeResponse(rxMessage.array());
      if(packet.getType() != ECPPacket.Type.RESPONSE)
        throw new HSTException("Unexpected response: " + packet); 
      String[] words = packet.getBody().split(" = ",2);
      if(words.length != 2 || !words[0].equals(command)) {
        throw new HSTException("Failed to parse body: " + packet); 
      }
      result = words[1];
    } catch(ECPCodecException e) {
      throw new HSTException(e.toString());
    }
    return result;
  }

  public void sendASCIIFile(int handle, String packetName, String payload)
              throws HSTHIDException, HSTException {
    // Counts characters before encoding, so up to 502 are accepted and 503 are rejected.
    if(payload.length() > BUFFER_SIZE-10)
      throw new HSTException("Payload bigger than " + (BUFFER_SIZE-10) + " bytes not supported ");

    // rxMessage is reused across the three replies; each decode reads only as many bytes as the
    // new header's length field states.
    ByteBuffer rxMessage = ByteBuffer.allocate(BUFFER_SIZE);

    try {
      // First step of the three-step transfer: announce "P F *<name>" and expect the same text
      // back as a RESPONSE.
      sendMessage(handle, ECPCodec.encodePacket(ECPPacket.Type.COMMAND,
                                               "P F *" + packetName, true));
      receiveMessage(handle, rxMessage);
      ECPPacket packet = ECPCodec.decodeResponse(rxMessage.array());
      if(packet.getType() != ECPPacket.Type.RESPONSE ||
         !packet.getBody().equals("P F *" + packetName))
        throw new HSTException("Unexpected response: " + packet); 

      // Second step: the data goes out as name + "000" + payload without doubling 'U', and the
      // reply must be OK with body "01".
      sendMessage(handle, ECPCodec.encodePacket(ECPPacket.Type.ASCII_FILE,
                                               packetName + "000" + payload, false));
      receiveMessage(handle, rxMessage);
      packet = ECPCodec.decodeResponse(rxMessage.array());
      if(packet.getType() != ECPPacket.Type.OK ||
         !packet.getBody().equals("01"))
        throw new HSTException("Unexpected response: " + packet); 

      // Last step: name + "F01", and the reply must be OK with body "02".
      sendMessage(handle, ECPCodec.encodePacket(ECPPacket.Type.ASCII_FILE,
                                               packetName + "F01", true));
      receiveMessage(handle, rxMessage);
      packet = ECPCodec.decodeResponse(rxMessage.array());
      if(packet.getType() != ECPPacket.Type.OK ||
         !packet.getBody().equals("02"))
        throw new HSTException("Unexpected response: " + packet); 
    } catch(ECPCodecException e) {
      throw new HSTException(e.toString());
    }
  }
}
