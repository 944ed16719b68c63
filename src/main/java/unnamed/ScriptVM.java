package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// The virtual machine

public final class ScriptVM implements CommandListener {

    public static final Hashtable cache = new Hashtable();
    private static int frameMarker = 1;
    private byte formatVersion = 0;
    private short argCountLimit;
    private short counter;

    private int heap[];
    private int globalValues[];
    private int lastIndex;
    private int base;
    private int currentMethod;
    private int callDepth;
    private int argCount;
    private Object arrays[];
    private short freeLinks[];
    private int freeHead;
    private int capacity;

    private String[] atomNames;
    private byte bytecode[];
    private int code[];
    protected String dependencies[];

    private ScriptVM modules[];
    private int lineGap = 5;
    protected boolean interruptRequested;
    private int localVars[];
    private int codeOffset;
    private boolean dirty;
    private Object host;

    private int args[] = new int[20];

    private String lastCommandLabel;

    // Native call dispatcher: arguments are raw ints or object handles resolved through resolve().
    private int executeOpcode(short opcode, int args[]) {
        // Result defaults to 0, so opcodes that only act, and any unknown opcode (the default
        // branch), hand 0 back to the script.
        int vmResult = 0;

        try
        {
            switch(opcode) {

            // Input / system

            case 0x01:
            {
                // Both values are cut to a byte before use, so only the low 8 bits of each script
                // argument count.
                byte key = (byte)args[0];
                byte pressed = (byte)args[1];
                vmResult = RequestTask.consumeKey(key, pressed != 0) ? 1 : 0;
                break;
            }

            case 0x02:
                // The result is inverted: 1 means RequestTask is not active, 0 means it is.
                vmResult = RequestTask.isActive() ? 0 : 1;
                break;

            case 0x03:
                vmResult = Math.abs(GameUtil.random.nextInt()) % 10000;
                break;

            case 0x04:
                vmResult = RequestTask.getElapsedTime();
                break;

            case 0x05:
                try {
                    String s = (String)resolve(args[0]);
                    // A leading "u" marks hexadecimal: "u4E00" gives 19968 and "42" gives 42. Any
                    // failure gives 0, including a null string, a non-string handle or bad digits.
                    if(s.startsWith("u"))
                        vmResult = Integer.parseInt(s.substring(1), 16);
                    else
                        vmResult = Integer.parseInt(s);
                }
                catch(Exception exception) {
                    vmResult = 0;
                }
                break;

            case 0x0E:
                vmResult = resolve(args[0]) == null ? 1 : 0;
                break;

            case 0x0F:
                // The raw int is registered as its decimal text, so 7 becomes the string "7".
                vmResult = register(String.valueOf(args[0]));
                break;

            case 0x10:
            {
                // Moves the object into a fresh slot and keeps the upper bits of the handle
                Object value = resolve(args[0]);
                if(value == null)
                    break;
                // The old slot is cleared only for a slot handle within capacity, so the object
                // ends up in exactly one slot.
                if((args[0] & 0x80000000) == 0 && (args[0] & 0xfff) < capacity)
                    arrays[args[0] & 0xfff] = null;
                int slot = allocateSlot();
                arrays[slot] = value;
                // "&" binds tighter than "|", so the upper 20 bits are kept and only the slot
                // index changes. Example: 0x00053007 moved to slot 12 gives 0x0005300C. The new
                // slot must fit in 12 bits or it spills into the kept bits.
                vmResult = args[0] & ~0xfff | slot;
                break;
            }

            // Graphics

            case 0x11:
                ((Graphics)resolve(args[0])).fillRect(args[1], args[2], args[3], args[4]);
                break;

            case 0x12:
                ((Graphics)resolve(args[0])).drawString((String)resolve(args[1]), args[2], args[3], args[4]);
                break;

            case 0x13:
                ((Graphics)resolve(args[0])).setColor(args[1]);
                break;

            case 0x14:
                ((Graphics)resolve(args[0])).drawRect(args[1], args[2], args[3], args[4]);
                break;

            case 0x15:
            {
                Object _tmp;
                // Unlike the other drawing opcodes, a handle that is not a Graphics is ignored
                // here rather than failing the cast.
                if((_tmp = resolve(args[0])) instanceof Graphics)
                    ((Graphics)_tmp).setClip(args[1], args[2], args[3], args[4]);
                break;
            }

            case 0x16:
                vmResult = GameConfig.screenWidth;
                break;

            case 0x17:
                vmResult = GameConfig.screenHeight;
                break;

            case 0x18:
                ((Graphics)resolve(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                break;

            // Image / font

            case 0x19:
                vmResult = register(RequestTask.graphics);
                break;

            case 0x1A:
                vmResult = register(Image.createImage(args[0], args[1]));
                break;

            case 0x1B:
                vmResult = register(((Image)resolve(args[0])).getGraphics());
                break;

            case 0x1C:
                vmResult = RequestTask.fontHeight;
                break;

            case 0x1D:
                vmResult = RequestTask.font.stringWidth((String)resolve(args[0]));
                break;

            case 0x1E:
            {
                Object _img = resolve(args[1]);
                ((Graphics)resolve(args[0])).drawImage((Image)_img, args[2], args[3], args[4]);
                break;
            }

            case 0x1F:
            {
                // Modified UTF-8 bytes of the string without the two-byte length prefix
                String text = (String)resolve(args[0]);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                // writeUTF throws UTFDataFormatException above 65535 encoded bytes; the throwable
                // reaches the caller through the catch at the end.
                out.writeUTF(text);
                out.flush();
                byte[] encoded = stream.toByteArray();
                byte[] utf = new byte[encoded.length - 2];
                System.arraycopy(encoded, 2, utf, 0, encoded.length - 2);
                vmResult = register(utf);
                break;
            }

            case 0x20:
                vmResult = RequestTask.maxHeight;
                break;

            case 0x21:
                vmResult = register(resolve(args[0]));
                break;

            // Strings

            case 0x22:
                // A null operand is appended as the text "null" by Java string concatenation.
                vmResult = register(((String)resolve(args[0])) + (String)resolve(args[1]));
                break;

            case 0x23:
                vmResult = ((String)resolve(args[0])).length();
                break;

            case 0x24:
                // args[2] is a length, not an end index: ("hello", 1, 3) gives "ell".
                vmResult = register(((String)resolve(args[0])).substring(args[1], args[1] + args[2]));
                break;

            case 0x25:
                // Gives -1 when not found, and the search starts at args[2].
                vmResult = ((String)resolve(args[0])).indexOf((String)resolve(args[1]), args[2]);
                break;

            case 0x26:
                vmResult = register(((String)resolve(args[0])) + args[1]);
                break;

            case 0x27:
                // A null or non-string second operand gives 0.
                vmResult = ((String)resolve(args[0])).equals(resolve(args[1])) ? 1 : 0;
                break;

            case 0x28:
                // Returns the UTF-16 code unit as an int.
                vmResult = ((String)resolve(args[0])).charAt(args[1]);
                break;

            case 0x29:
                vmResult = register(((String)resolve(args[0])).trim());
                break;

            case 0x2A:
                vmResult = register(new String((byte[])resolve(args[0]), (String)resolve(args[1])));
                break;

            case 0x2B:
                // Only the first character of each of the two strings is used; an empty string
                // fails with StringIndexOutOfBoundsException.
                vmResult = register(((String)resolve(args[0])).replace(((String)resolve(args[1])).charAt(0), ((String)resolve(args[2])).charAt(0)));
                break;

            case 0x2C:
            {
                String _str = (String)resolve(args[0]);
                // The int is narrowed to a char, so only its low 16 bits are appended.
                vmResult = register(_str + (char)args[1]);
                break;
            }

            case 0x2D:
            {
                String _a = (String)resolve(args[0]);
                // Inserts args[2] at index args[1]: ("abcd", 2, "X") gives "abXcd". The index must
                // be between 0 and the length.
                vmResult = register(_a.substring(0, args[1]) + (String)resolve(args[2]) + _a.substring(args[1], _a.length()));
                break;
            }

            case 0x2E:
                vmResult = ((String)resolve(args[0])).startsWith((String)resolve(args[1])) ? 1 : 0;
                break;

            case 0x2F:
                vmResult = register(GameUtil.joinStrings((Vector)resolve(args[0])));
                break;

            case 0x30:
                vmResult = ((String)resolve(args[0])).endsWith((String)resolve(args[1])) ? 1 : 0;
                break;

            // Sprite bundles

            case 0x31:
            {
                // Script arrays arrive as Object[], so the elements are copied into a Sprite[].
                // arraycopy throws ArrayStoreException if any element is not a Sprite.
                Object[] _tmp_sarr0 = (Object[])resolve(args[0]);
                Sprite[] _sprites0 = new Sprite[_tmp_sarr0.length];
                System.arraycopy(_tmp_sarr0, 0, _sprites0, 0, _tmp_sarr0.length);
                String _name0 = (String)resolve(args[1]);
                vmResult = register(new DataBundle(_sprites0, GameConfig.resourcePack.getEntry(_name0)));
                break;
            }

            case 0x32:
                ((DataBundle)resolve(args[0])).paint((Graphics)resolve(args[1]), args[2], args[3], args[4]);
                break;

            case 0x33:
                ((DataBundle)resolve(args[0])).paintGroup((Graphics)resolve(args[1]), args[2], args[3], args[4], args[5]);
                break;

            case 0x34:
                vmResult = ((DataBundle)resolve(args[0])).getWidth(args[1]);
                break;

            case 0x35:
            {
                // Same Object[]-to-Sprite[] copy as in 0x31, but the bundle data comes from a byte
                // array handle instead of a named resource entry.
                Object[] _tmp_sarr1 = (Object[])resolve(args[0]);
                Sprite[] _sprites1 = new Sprite[_tmp_sarr1.length];
                System.arraycopy(_tmp_sarr1, 0, _sprites1, 0, _tmp_sarr1.length);
                byte[] _res1 = (byte[])resolve(args[1]);
                vmResult = register(new DataBundle(_sprites1, _res1));
                break;
            }

            case 0x36:
            {
                int[] _tmp_bounds = new int[4];
                vmResult = register(((DataBundle)resolve(args[0])).getBounds(_tmp_bounds, args[1]));
                break;
            }

            // Sprites

            case 0x41:
            case 0x43:
                try
                {
                    // 0x41 and 0x43 share this path. The label is also stored on the sprite as its
                    // source, and any failure, including a missing resource, yields 0 instead of a
                    // handle.
                    String _lbl = (String)resolve(args[0]);
                    Sprite _spr = new Sprite(_lbl);
                    _spr.source = _lbl;
                    vmResult = register(_spr);
                }
                catch(Exception exception1)
                {
                    vmResult = 0;
                }
                break;

            case 0x42:
                try
                {
                    vmResult = register(new Sprite((String)resolve(args[0]), args[1], args[2]));
                }
                catch(Exception exception1)
                {
                    vmResult = 0;
                }
                break;

            case 0x44:
                try
                {
                    vmResult = register(new Sprite((byte[])resolve(args[0])));
                }
                catch(Exception exception1)
                {
                    vmResult = 0;
                }
                break;

            case 0x45:
                ((Sprite)resolve(args[0])).drawTransformedAnchored((Graphics)resolve(args[1]), args[2], args[3], args[4], 0, args[5]);
                break;

            case 0x46:
                vmResult = ((Sprite)resolve(args[0])).getFrameWidth(args[1]);
                break;

            case 0x47:
                vmResult = ((Sprite)resolve(args[0])).getFrameHeight(args[1]);
                break;

            case 0x48:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.animation != null)
                    sprite.animation.stop();
                break;
            }

            case 0x49:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.animation != null)
                    sprite.animation.setSpeed(args[1]);
                break;
            }

            case 0x4A:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.animation != null)
                    sprite.animation.setLoop(args[1]);
                break;
            }

            case 0x4B:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.animation != null)
                    sprite.animation.setCurrentFrame(args[1]);
                break;
            }

            case 0x4C:
                ((Sprite)resolve(args[0])).drawTransformedAnchored((Graphics)resolve(args[1]), args[2], args[3], args[4], args[5], args[6]);
                break;

            // Streams

            case 0x4F:
                vmResult = ((DataInputStream)resolve(args[0])).readUnsignedByte();
                break;

            case 0x50:
                vmResult = ((DataInputStream)resolve(args[0])).readUnsignedShort();
                break;

            case 0x51:
                vmResult = register(new DataInputStream(new ByteArrayInputStream((byte[])resolve(args[0]))));
                break;

            case 0x52:
                vmResult = register(new ByteArrayOutputStream());
                break;

            case 0x53:
                vmResult = ((DataInputStream)resolve(args[0])).readInt();
                break;

            case 0x54:
                vmResult = ((DataInputStream)resolve(args[0])).readShort();
                break;

            case 0x55:
                vmResult = ((DataInputStream)resolve(args[0])).readByte();
                break;

            case 0x56:
                vmResult = ((DataInputStream)resolve(args[0])).readBoolean() ? 1 : 0;
                break;

            case 0x57:
                vmResult = register(((DataInputStream)resolve(args[0])).readUTF());
                break;

            case 0x58:
                // DataOutputStream keeps no buffer of its own, so wrapping the byte stream afresh
                // for each write loses nothing, and no flush is needed.
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeInt(args[1]);
                break;

            case 0x59:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeShort((short)args[1]);
                break;

            case 0x5A:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeUTF((String)resolve(args[1]));
                break;

            case 0x5B:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeByte((byte)args[1]);
                break;

            case 0x5C:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeBoolean(args[1] != 0);
                break;

            case 0x5D:
                vmResult = ((ByteArrayOutputStream)resolve(args[0])).size();
                break;

            case 0x5E:
                vmResult = register(((ByteArrayOutputStream)resolve(args[0])).toByteArray());
                break;

            case 0x5F:
                ((DataInputStream)resolve(args[0])).readFully((byte[])resolve(args[1]));
                break;

            case 0x60:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).write((byte[])resolve(args[1]));
                break;

            // MIDP forms

            case 0x61:
            {
                Form _tmp_form = new Form((String)resolve(args[0]));
                // Registers this VM as the listener, so command presses land in commandAction,
                // which records the label read back by 0x67.
                _tmp_form.setCommandListener(this);
                vmResult = register(_tmp_form);
                break;
            }

            case 0x62:
                ((Form)resolve(args[0])).append(new TextField((String)resolve(args[1]), (String)resolve(args[2]), args[3], args[4]));
                break;

            case 0x63:
                ((Form)resolve(args[0])).addCommand(new Command((String)resolve(args[1]), args[2], args[3]));
                break;

            case 0x64:
                GameConfig.display.setCurrent((Form)resolve(args[0]));
                break;

            case 0x65:
            {
                String _tmp_fl0 = ((TextField)((Form)resolve(args[0])).get(args[1])).getString();
                // TextField content is handed back as "" when it is null.
                if(_tmp_fl0 == null)
                    _tmp_fl0 = "";
                vmResult = register(_tmp_fl0);
                break;
            }

            case 0x66:
            {
                TextField _field = (TextField)((Form)resolve(args[0])).get(args[1]);
                String _tmp_fl1;
                // A null string leaves the field unchanged instead of clearing it.
                if((_tmp_fl1 = (String)resolve(args[2])) != null)
                    _field.setString(_tmp_fl1);
                break;
            }

            case 0x67:
                vmResult = register(lastCommandLabel);
                break;

            case 0x68:
                ((Form)resolve(args[0])).append(new ChoiceGroup((String)resolve(args[1]), args[2], (String[])resolve(args[3]), null));
                break;

            case 0x69:
                ((ChoiceGroup)((Form)resolve(args[0])).get(args[1])).setSelectedFlags((boolean[])resolve(args[2]));
                break;

            case 0x6A:
            {
                ChoiceGroup _group = (ChoiceGroup)((Form)resolve(args[0])).get(args[1]);
                // The flag array is sized from the group, so the script receives one entry per
                // choice.
                boolean _fmt[] = new boolean[_group.size()];
                _group.getSelectedFlags(_fmt);
                vmResult = register(_fmt);
                break;
            }

            case 0x6B:
                ((Form)resolve(args[0])).insert(args[1], new StringItem((String)resolve(args[2]), (String)resolve(args[3])));
                break;

            case 0x6C:
            {
                Alert _alert = new Alert((String)resolve(args[0]), (String)resolve(args[1]), null, AlertType.INFO);
                // The timeout is in milliseconds, and Alert.FOREVER keeps the alert up until a
                // command is pressed.
                _alert.setTimeout(args[2]);
                _alert.setCommandListener(this);
                // Command type 4 is Command.OK in MIDP. This VM is the listener, so dismissing the
                // alert returns to the main screen through commandAction.
                _alert.addCommand(new Command("确认", 4, 0));
                GameConfig.display.setCurrent(_alert);
                break;
            }

            case 0x70:
            {
                TextField _tft = (TextField)((Form)resolve(args[0])).get(args[1]);
                vmResult = _tft.getCaretPosition();
                break;
            }

            // Packets

            case 0x71:
            {
                // Only 1 sets the boolean flag; any other value clears it.
                Packet _nb0 = new Packet((short)args[0], args[1] == 1);
                vmResult = register(_nb0);
                break;
            }

            case 0x72:
                vmResult = ((Packet)resolve(args[0])).type;
                break;

            case 0x73:
                ((Packet)resolve(args[0])).rewind();
                break;

            case 0x74:
                vmResult = ((Packet)resolve(args[0])).readInt();
                break;

            case 0x75:
                vmResult = ((Packet)resolve(args[0])).readShort();
                break;

            case 0x76:
                vmResult = ((Packet)resolve(args[0])).readByte();
                break;

            case 0x77:
                vmResult = ((Packet)resolve(args[0])).readBoolean() ? 1 : 0;
                break;

            case 0x78:
                vmResult = register(((Packet)resolve(args[0])).readString());
                break;

            case 0x79:
                ((Packet)resolve(args[0])).writeInt(args[1]);
                break;

            case 0x7A:
                ((Packet)resolve(args[0])).writeShort((short)args[1]);
                break;

            case 0x7B:
                ((Packet)resolve(args[0])).writeString((String)resolve(args[1]));
                break;

            case 0x7C:
                ((Packet)resolve(args[0])).writeByte((byte)args[1]);
                break;

            case 0x7D:
                ((Packet)resolve(args[0])).writeBoolean(args[1] != 0);
                break;

            case 0x7E:
                vmResult = register(((Packet)resolve(args[0])).readIntArray());
                break;

            case 0x7F:
                vmResult = register(((Packet)resolve(args[0])).readShortArray());
                break;

            case 0x80:
                vmResult = register(((Packet)resolve(args[0])).readByteArray());
                break;

            case 0x81:
                vmResult = register(((Packet)resolve(args[0])).readBooleanArray());
                break;

            case 0x82:
                vmResult = register(((Packet)resolve(args[0])).readStringArray());
                break;

            case 0x83:
                ((Packet)resolve(args[0])).writeIntArray((int[])resolve(args[1]));
                break;

            case 0x84:
                ((Packet)resolve(args[0])).writeShortArray((short[])resolve(args[1]));
                break;

            case 0x85:
            {
                Object[] _tmp_70 = (Object[])resolve(args[1]);
                String[] _tmp_71 = new String[_tmp_70.length];
                System.arraycopy(_tmp_70, 0, _tmp_71, 0, _tmp_70.length);
                ((Packet)resolve(args[0])).writeStringArray(_tmp_71);
                break;
            }

            case 0x86:
                ((Packet)resolve(args[0])).writeBooleanArray((boolean[])resolve(args[1]));
                break;

            case 0x87:
                ((Packet)resolve(args[0])).writeByteArray((byte[])resolve(args[1]));
                break;

            case 0x88:
            {
                Packet _nb1 = (Packet)resolve(args[0]);
                // The packet is finished before it goes out. 0x88 sends it at once and returns the
                // send result, while 0x8B only queues it.
                _nb1.finishWriting();
                vmResult = RequestTask.sendRequest(_nb1);
                break;
            }

            case 0x89:
                vmResult = register(GameConfig.mainScreen.content);
                break;

            case 0x8A:
                ((Packet)resolve(args[0])).flagged = args[1] == 1;
                break;

            case 0x8B:
            {
                Packet _nb2 = (Packet)resolve(args[0]);
                _nb2.finishWriting();
                RequestTask.requestQueue.addElement(_nb2);
                break;
            }

            case 0x8C:
                vmResult = ((Packet)resolve(args[0])).nonce;
                break;

            case 0x8E:
                vmResult = ((Packet)resolve(args[0])).readUnsignedByte();
                break;

            case 0x8F:
                vmResult = ((Packet)resolve(args[0])).readUnsignedShort();
                break;

            // Vectors

            case 0x91:
                vmResult = register(new Vector());
                break;

            case 0x92:
                vmResult = ((Vector)resolve(args[0])).size();
                break;

            case 0x93:
                ((Vector)resolve(args[0])).addElement(resolve(args[1]));
                break;

            case 0x94:
                ((Vector)resolve(args[0])).removeElementAt(args[1]);
                break;

            case 0x95:
                vmResult = register(((Vector)resolve(args[0])).elementAt(args[1]));
                break;

            case 0x96:
                // A null vector is skipped here, while the other vector opcodes would fail on it.
                if((Vector)resolve(args[0]) != null)
                    ((Vector)resolve(args[0])).removeAllElements();
                break;

            case 0x97:
                ((Vector)resolve(args[0])).insertElementAt(resolve(args[1]), args[2]);
                break;

            case 0x98:
                // Gives a snapshot of the vector's current elements, or a handle to null when the
                // vector handle resolves to null.
                if((Vector)resolve(args[0]) != null)
                {
                    Object[] _vaa = new Object[((Vector)resolve(args[0])).size()];
                    for(int j = 0; j < _vaa.length; j++)
                        _vaa[j] = ((Vector)resolve(args[0])).elementAt(j);
                    vmResult = register(_vaa);
                } else
                {
                    vmResult = register(null);
                }
                break;

            // Ordered maps

            case 0xA0:
                ((OrderedMap)resolve(args[0])).clear();
                break;

            case 0xA1:
                vmResult = register(new OrderedMap());
                break;

            case 0xA2:
                ((OrderedMap)resolve(args[0])).put(resolve(args[1]), resolve(args[2]));
                break;

            case 0xA3:
                vmResult = register(((OrderedMap)resolve(args[0])).get(resolve(args[1])));
                break;

            case 0xA4:
                ((OrderedMap)resolve(args[0])).remove(resolve(args[1]));
                break;

            case 0xA5:
                vmResult = register(((OrderedMap)resolve(args[0])).keyArray());
                break;

            case 0xA6:
                vmResult = register(((OrderedMap)resolve(args[0])).valueArray());
                break;

            case 0xA7:
                vmResult = ((OrderedMap)resolve(args[0])).keyList.size();
                break;

            case 0xA8:
                vmResult = register(((OrderedMap)resolve(args[0])).keyList.elementAt(args[1]));
                break;

            case 0xA9:
                vmResult = register(((OrderedMap)resolve(args[0])).valueAt(args[1]));
                break;

            // Debug output / player

            case 0xB1:
                System.out.println(args[0]);
                break;

            case 0xB2:
                System.out.println(resolve(args[0]).toString());
                break;

            case 0xB3:
                vmResult = register(new Integer(args[0]));
                break;

            case 0xB4:
                vmResult = ((Actor)GameWorld.player).gridIndex;
                break;

            case 0xB5:
                vmResult = register(GameWorld.player.title);
                break;

            case 0xB6:
                vmResult = GameWorld.player.targetFlag;
                break;

            case 0xB7:
                // Empties every object slot of this VM and then asks for garbage collection.
                // Objects are held only by what resolve finds in those slots.
                for(int k = capacity - 1; k >= 0; k--)
                    arrays[k] = null;
                System.gc();
                break;

            case 0xB8:
                vmResult = register(GameWorld.player);
                break;

            case 0xB9:
                vmResult = register(GameWorld.instance.get("game_role_infor"));
                break;

            // Arrays / types

            case 0xC2:
            {
                Object oo = resolve(args[0]);
                // Length of any primitive or object array listed here. A null gives 0, and any
                // other object, including char[] and long[], gives 1.
                vmResult = (oo instanceof boolean[]) ? ((boolean[])oo).length : (
                    (oo instanceof byte[]) ? ((byte[])oo).length : (
                        (oo instanceof short[]) ? ((short[])oo).length : (
                            (oo instanceof int[]) ? ((int[])oo).length : (
                                (oo instanceof Object[]) ? ((Object[])oo).length : (
                                    oo == null ? 0 : 1
                                )
                            )
                        )
                    )
                );
                break;
            }

            case 0xC3:
                // Reverses 0xB3. A handle that is not an Integer fails the cast.
                vmResult = ((Integer)resolve(args[0])).intValue();
                break;

            case 0xC5:
            {
                String _name5 = (String)resolve(args[0]);
                vmResult = register(GameUtil.readResourceBytes(_name5));
                break;
            }

            case 0xC7:
                vmResult = register(GameUtil.toMarkupLines((String)resolve(args[0]), args[1], RequestTask.font));
                break;

            case 0xCE:
                GameUtil.fillAlphaRect((Graphics)resolve(args[0]), args[1], args[2], args[3], args[4], args[5]);
                break;

            case 0xCF:
                RequestTask.reset();
                break;

            // Record stores

            case 0xD0:
                // Tag 0 matches readRecordBytes and writeRecordBytes below, so scripts and Java
                // code share these records.
                vmResult = register(GameUtil.readTaggedRecord((String)resolve(args[0]), (byte) 0));
                break;

            case 0xD1:
            {
                String _w4 = (String)resolve(args[0]);
                byte[] _p4 = (byte[])resolve(args[1]);
                vmResult = GameUtil.writeTaggedRecord(_w4, _p4, (byte) 0) ? 1 : 0;
                break;
            }

            case 0xD2:
                GameUtil.deleteRecordStore((String)resolve(args[0]));
                break;

            case 0xE0:
                vmResult = RequestTask.consumeAny((int[])resolve(args[0]), args[1] == 1);
                break;

            // Global values

            case 0x1000:
                GameUtil.removeGlobal((String)resolve(args[0]));
                break;

            case 0x1001:
                GameUtil.setGlobalInt((String)resolve(args[0]), args[1]);
                break;

            case 0x1002:
                GameUtil.setGlobalString((String)resolve(args[0]), (String)resolve(args[1]));
                break;

            case 0x1003:
                vmResult = GameUtil.getGlobalInt((String)resolve(args[0]));
                break;

            case 0x1004:
                vmResult = register(GameUtil.getGlobalString((String)resolve(args[0])));
                break;

            case 0x1005:
                vmResult = register(GameUtil.getGlobal((String)resolve(args[0])));
                break;

            case 0x1006:
                GameUtil.setGlobal((String)resolve(args[0]), resolve(args[1]));
                break;

            case 0x1007:
            {
                // The game-world session runs its own VM, so the call is made under that VM's
                // lock. The result stays 0 when there is no such session.
                ScriptSession _ms = ScriptSession.findById(ScriptSession.gameWorldHandle);
                if(_ms != null)
                {
                    ScriptVM _vm = _ms.getVm();
                    synchronized(_vm)
                    {
                        vmResult = _vm.callByName("GameWorldGetVMGame", new int[] { args[0] });
                    }
                }
                break;
            }

            case 0x1008:
                // System.getProperty returns null for an unknown key, so the script then gets a
                // handle to null.
                vmResult = register(System.getProperty((String)resolve(args[0])));
                break;

            case 0x1009:
                vmResult = register(SanguoMIDlet.instance.getAppProperty((String)resolve(args[0])));
                break;

            // Script sessions

            case 0x1100:
                ((ScriptSession)host).setPersistent(args[0] == 1);
                break;

            case 0x1101:
                ((ScriptSession)host).setPaused(args[0] == 1);
                break;

            case 0x1102:
                ((ScriptSession)host).close();
                break;

            case 0x1103:
                vmResult = register(((ScriptSession)resolve(args[0])).getName());
                break;

            case 0x1104:
                ((ScriptSession)host).setEnabled(args[0] == 1);
                break;

            case 0x1105:
                vmResult = register(ScriptSession.findById(args[0]));
                break;

            case 0x1106:
                vmResult = register(ScriptSession.findByName((String)resolve(args[0])));
                break;

            case 0x1107:
            {
                ScriptSession _ms = ScriptSession.findById(ScriptSession.gameWorldHandle);
                if(_ms != null)
                {
                    ScriptVM vm = _ms.getVm();
                    synchronized(vm)
                    {
                        // Handles are per VM, so the string and object are registered in the
                        // target VM's table, not in this one.
                        vmResult = vm.callByName("GameWorldAddGameEvent",
                            new int[] {
                                vm.register((String)resolve(args[0])),
                                args[1],
                                vm.register(resolve(args[2]))
                            });
                    }
                }
                break;
            }

            case 0x1108:
                vmResult = ((ScriptSession)resolve(args[0])).isEnabled() ? 1 : 0;
                break;

            case 0x1109:
                vmResult = ScriptSession.nextHandle();
                break;

            case 0x110A:
                vmResult = ScriptSession.loadScript((String)resolve(args[0]), (byte) 1);
                break;

            case 0x110B:
                ScriptSession.closeAbove((ScriptSession)host, args[0]);
                break;

            case 0x110C:
                vmResult = GameUtil.distance(args[0], args[1], args[2], args[3]);
                break;

            case 0x110D:
                vmResult = register(DeviceService.getDevice(args[0], true));
                break;

            // Game world

            case 0x1200:
                ScriptSession.loadScript((String)resolve(args[0]), (byte) 0);
                break;

            case 0x1201:
                ScriptSession.closeScript((String)resolve(args[0]));
                break;

            case 0x1202:
                vmResult = register(GameWorld.instance);
                break;

            case 0x1203:
                // Selectors as written: -100 is actor by id, -2 the event hub, -1 the world, 0 the
                // player, 100 a sprite by id. Any other value is looked up as a key pair with
                // args[1].
                switch (args[0]) {
                case -100:
                    vmResult = register(GameWorld.findActorById(args[1]));
                    break;

                case -2:
                    vmResult = register(GameWorld.eventHub);
                    break;

                case -1:
                    vmResult = register(GameWorld.instance);
                    break;

                case 0:
                    vmResult = register(GameWorld.player);
                    break;

                case 100:
                    vmResult = register(GameWorld.spriteById.get(new Integer(args[1])));
                    break;

                default:
                    vmResult = register(GameWorld.findActorByKey(args[0], args[1]));
                    break;
                }
                break;

            case 0x1205:
            {
                Object value = ((KeyValueStore)resolve(args[0])).get((String)resolve(args[1]));
                if(value instanceof Packet)
                {
                    // A stored packet is finished and rewound before it is handed out, so the
                    // reader starts at its beginning.
                    Packet packet = (Packet)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                vmResult = register(value);
                break;
            }

            case 0x1206:
            {
                Object value = resolve(args[2]);
                // Finished and rewound before storing, so a later 0x1205 or 0x120C read starts at
                // the first field.
                if(value instanceof Packet)
                {
                    Packet packet = (Packet)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                ((KeyValueStore)resolve(args[0])).put((String)resolve(args[1]), value);
                break;
            }

            case 0x1207:
                ((KeyValueStore)resolve(args[0])).remove((String)resolve(args[1]));
                break;

            // Shared object cache

            case 0x1208:
                // frameMarker is static and shared by every VM, so the lock on cache also
                // serialises handing out keys. Keys start at 1, and the value before the increment
                // is returned.
                synchronized(cache)
                {
                    cache.put(new Integer(frameMarker), resolve(args[0]));
                    vmResult = frameMarker++;
                }
                break;

            case 0x1209:
                synchronized(cache)
                {
                    // An unknown key registers a null.
                    vmResult = register(cache.get(new Integer(args[0])));
                }
                break;

            case 0x120A:
                synchronized(cache)
                {
                    cache.remove(new Integer(args[0]));
                }
                break;

            case 0x120B:
                ((Painter)resolve(args[0])).paint((Graphics)resolve(args[1]), 0, 0);
                break;

            case 0x120C:
            {
                Object value = GameWorld.instance.get((String)resolve(args[0]));
                if(value instanceof Packet)
                {
                    Packet packet = (Packet)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                vmResult = register(value);
                break;
            }

            case 0x120E:
                GameUtil.drawRichText((Graphics)resolve(args[0]), (String)resolve(args[1]), args[2], args[3], args[4], 0, args[5] == 1, args[6]);
                break;

            case 0x120F:
                GameUtil.drawRichText((Graphics)resolve(args[0]), (String)resolve(args[1]), args[2], args[3], args[4], args[5], true, args[6]);
                break;

            case 0x1210:
                // Called without a Graphics, so only the returned value is used here.
                vmResult = GameUtil.drawRichText(null, (String)resolve(args[0]), 0, 0, 0, 0, true, 0);
                break;

            case 0x1211:
                vmResult = register(ScriptSession.findObject((String)resolve(args[0])));
                break;

            case 0x1212:
                vmResult = ScriptSession.bindObject((String)resolve(args[0]), resolve(args[1]));
                break;

            // Pages and UI elements

            case 0x1213:
                // Opcodes 0x1213 to 0x1216 differ only in the mode number passed: 1, 3, 4, 2.
                // 0x1217 to 0x1220 follow the same order for switchPage.
                ScriptSession.openPage(1, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1214:
                ScriptSession.openPage(3, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1215:
                ScriptSession.openPage(4, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1216:
                ScriptSession.openPage(2, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1217:
                ScriptSession.switchPage(1, (Page)findNode(args[0]));
                break;

            case 0x1218:
                ScriptSession.switchPage(3, (Page)findNode(args[0]));
                break;

            case 0x1219:
                ScriptSession.switchPage(4, (Page)findNode(args[0]));
                break;

            case 0x1220:
                ScriptSession.switchPage(2, (Page)findNode(args[0]));
                break;

            case 0x1230:
                // args[0] is passed both raw and resolved to its data array. The script gets back
                // the new element's data[33], not a handle registered here. The other element
                // constructors below follow the same pattern.
                vmResult = ((ScriptSession)host).createElement(args[0], (int[])resolve(args[0]), args[1] == 1, (String)resolve(args[2])).data[33];
                break;

            case 0x1231:
                ((ScriptSession) host).attachElement((Page)findNode(args[0]));
                break;

            case 0x1232:
                ((ScriptSession) host).activateElement((Page)findNode(args[0]));
                break;

            case 0x1233:
                vmResult = new LayoutContainer((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1234:
                ScriptSession.pushEntry((LayoutContainer)findNode(args[0]), findNode(args[1]));
                break;

            case 0x1235:
                ScriptSession.pullEntry((LayoutContainer)findNode(args[0]), findNode(args[1]));
                break;

            case 0x1236:
                ScriptSession.deactivateElement((Page)findNode(args[0]));
                break;

            case 0x1237:
                vmResult = new GameObject((ScriptSession) host, (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1238:
                ScriptSession.pushEntryAt((LayoutContainer)findNode(args[0]), findNode(args[1]), args[2]);
                break;

            case 0x1239:
                findNode(args[0]).setBounds(args[1], args[2], args[3], args[4]);
                break;

            case 0x123A:
                findNode(args[0]).setMargins(args[1], args[2], args[3], args[4]);
                break;

            case 0x123B:
                ((LayoutContainer)findNode(args[0])).setLayoutParams(args[1], args[2], args[3], args[4], args[5], args[6]);
                break;

            case 0x123C:
                ((LayoutContainer)findNode(args[0])).layout();
                break;

            case 0x123D:
                findNode(args[0]).setVisible(args[1] == 1);
                break;

            case 0x123E:
                vmResult = new ImageBox((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x123F:
            {
                ImageBox box = (ImageBox)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                int frame = args[3];
                // The background is replaced even when no icon name is given.
                box.background = background;
                if(iconName != null)
                {
                    // The name must denote a Sprite global; a missing one makes the frame size
                    // lookups below fail with NullPointerException.
                    box.icon = (Sprite) GameUtil.getGlobal(iconName);
                    box.iconFrame = frame;
                    // data[14] and data[16] are set to twice the icon frame size: a 20x12 frame
                    // stores 40 and 24.
                    box.data[14] = box.icon.getFrameWidth(frame) << 1;
                    box.data[16] = box.icon.getFrameHeight(frame) << 1;
                }
                break;
            }

            case 0x1240:
            {
                GameObject pElem = (GameObject)resolve(args[0]);
                if(pElem instanceof LayoutContainer)
                {
                    LayoutContainer acl = (LayoutContainer)pElem;
                    // A collapsed container only refreshes and is not ticked on this call.
                    if(acl.collapsed)
                    {
                        acl.refresh();
                        break;
                    }
                }
                // Objects that are not Tickable are ignored.
                if(pElem instanceof Tickable)
                    ((Tickable)pElem).tick();
                break;
            }

            case 0x1241:
                vmResult = new IconView((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1242:
            {
                IconView view = (IconView)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String imageName = (String)resolve(args[2]);
                view.background = background;
                if(imageName != null)
                {
                    view.image = (Sprite) GameUtil.getGlobal(imageName);
                    view.setFrame(args[3]);
                    view.imageX = args[4];
                    view.imageY = args[5];
                }
                break;
            }

            case 0x1243:
                vmResult = new TextWidget((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1244:
            {
                TextWidget widget = (TextWidget)findNode(args[0]);
                String text = (String)resolve(args[1]);
                widget.text = text;
                widget.centered = args[2] == 1;
                widget.textColor = args[3];
                widget.outlineColor = args[4];
                widget.anchor = args[5];
                widget.updateTextSize();
                break;
            }

            case 0x1245:
                ((Label)resolve(args[0])).appendEntry();
                break;

            case 0x1246:
                ((LayoutContainer)findNode(args[0])).refreshChildren();
                break;

            case 0x1247:
            {
                GameObject gobj1245 = (GameObject)resolve(args[0]);
                if(gobj1245 != null)
                    vmResult = register(gobj1245.data);
                break;
            }

            case 0x1248:
            {
                TextWidget TextWidget545 = (TextWidget)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                TextWidget545.background = background;
                if(iconName != null)
                {
                    TextWidget545.icon = (Sprite) GameUtil.getGlobal(iconName);
                    TextWidget545.iconFrame = args[3];
                }
                break;
            }

            case 0x1249:
                // Compares by reference, not with equals.
                vmResult = resolve(args[0]) == resolve(args[1]) ? 1 : 0;
                break;

            case 0x124A:
                findNode(args[0]).setFocusable(args[1] == 1);
                break;

            case 0x124B:
            {
                Page page587 = (Page)findNode(args[0]);
                GameObject anchorobj = findNode(args[1]);
                if( anchorobj != null)
                {
                    // The new parent is set before adjustScroll is called, since adjustScroll is
                    // reached through the new parent's parent. The grab is then moved from the old
                    // parent to the new one.
                    GameObject oldparent = page587.parentNode;
                    page587.parentNode = anchorobj;
                    if(oldparent != null && page587.parentNode != null && ((GameObject)page587.parentNode).parent != null)
                        ((GameObject)page587.parentNode).parent.adjustScroll(oldparent, anchorobj);
                    if(oldparent != null)
                        page587.setGrabbed(oldparent, false);
                    page587.setGrabbed(page587.parentNode, true);
                }
                break;
            }

            case 0x124C:
            {
                GameObject container = findNode(args[0]).getContainer();
                if(container != null)
                    vmResult = container.data[33];
                break;
            }

            case 0x124D:
                vmResult = findNode(args[0]).isSelected() ? 1 : 0;
                break;

            case 0x124E:
                findNode(args[0]).setEnabled(args[1] == 1);
                break;

            case 0x124F:
            {
                TextWidget tvw871 = (TextWidget)findNode(args[0]);
                vmResult = register(tvw871.text);
                break;
            }

            case 0x1250:
            {
                TextWidget tvw906 = (TextWidget)findNode(args[0]);
                String txt906 = (String)resolve(args[1]);
                tvw906.text = txt906;
                // A highlighted widget goes through setHighlighted; otherwise only the text size
                // is recomputed. Either way textWidth is current before the width test below.
                if(tvw906.highlighted)
                    tvw906.setHighlighted(tvw906.highlighted);
                else
                    tvw906.updateTextSize();
                if(tvw906.shadowed && tvw906.textWidth > tvw906.data[5])
                {
                    // shorten to the first line that fits, followed by an ellipsis
                    int ellipsisWidth = tvw906.font.stringWidth("...");
                    // Wraps to data[5] minus the ellipsis width and keeps the first line. Example:
                    // data[5] = 100 and "..." 12 wide wraps at 88. The ellipsis is measured in the
                    // widget font, the wrap in RequestTask.font.
                    String lines[] = GameUtil.toMarkupLines(tvw906.text, tvw906.data[5] - ellipsisWidth, RequestTask.font);
                    tvw906.text = (new StringBuffer(String.valueOf(lines[0]))).append("...").toString();
                }
                // Runs after any shortening, so the overflow state matches the final text.
                tvw906.updateOverflow();
                break;
            }

            case 0x1251:
                ((Label)findNode(args[0])).setAutoScroll(args[1] == 1);
                break;

            case 0x1252:
                ((Label)findNode(args[0])).setMaxEntries(args[1]);
                break;

            case 0x1253:
                ((TextWidget)findNode(args[0])).setHighlighted(args[1] == 1);
                break;

            case 0x1254:
                ((LayoutContainer)findNode(args[0])).setScrollBar((ScrollBar)findNode(args[1]));
                break;

            case 0x1255:
                findNode(args[0]).setPosition(args[1], args[2]);
                break;

            case 0x1256:
                vmResult = new ScrollBar((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1257:
                vmResult = ((ScrollBar)findNode(args[0])).position;
                break;

            case 0x1258:
                vmResult = ((ScrollBar)findNode(args[0])).range;
                break;

            case 0x1259:
                vmResult = ((ScrollBar)findNode(args[0])).pageSize;
                break;

            case 0x125A:
            {
                GameObject parent = findNode(args[0]).parent;
                if(parent != null)
                    vmResult = parent.data[33];
                break;
            }

            case 0x125B:
                ((ScrollBar)findNode(args[0])).step = args[1];
                break;

            case 0x125C:
                ((LayoutContainer)findNode(args[0])).scrollToTop();
                break;

            case 0x125D:
                ((LayoutContainer)findNode(args[0])).scrollToBottom();
                break;

            case 0x125E:
                ((LayoutContainer)findNode(args[0])).resetScroll();
                break;

            case 0x125F:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                String text = (String)resolve(args[1]);
                box.text = text;
                box.textColor = args[2];
                box.wrap = args[3] == 1;
                break;
            }

            case 0x1260:
            {
                TextListBox tlb906 = (TextListBox)findNode(args[0]);
                String txt_tlb906 = (String)resolve(args[1]);
                tlb906.text = txt_tlb906;
                tlb906.layoutChildren();
                break;
            }

            case 0x1261:
            {
                TextListBox tlb997 = (TextListBox)findNode(args[0]);
                vmResult = register(tlb997.text);
                break;
            }

            case 0x1262:
                vmResult = new TextListBox((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1263:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                // The widest wrapped line plus data[9] and data[11]. Example: widest line 80, with
                // 6 and 6, gives 92.
                String[] lines = GameUtil.toMarkupLines(box.text, box.data[13] - box.data[9] - box.data[11], box.font);
                vmResult = GameUtil.getMaxLineWidth(lines, true) + box.data[9] + box.data[11];
                break;
            }

            case 0x1264:
            {
                // text height for the given width, capped by data[15]
                TextListBox box = (TextListBox)findNode(args[0]);
                int width = args[1];
                String[] lines = GameUtil.toMarkupLines(box.text, width - box.data[9] - box.data[11], box.font);
                // lines × (fontHeight + lineSpacing) − lineSpacing + data[10] + data[12]. Example:
                // font 12, spacing 2, 3 lines, 4 and 4 gives 48; with data[15] = 40 the result is
                // 40.
                int height = (box.font.getHeight() + box.lineSpacing) * lines.length - box.lineSpacing + box.data[10] + box.data[12];
                vmResult = height > box.data[15] ? box.data[15] : height;
                break;
            }

            case 0x1265:
            {
                LayoutContainer container = (LayoutContainer)findNode(args[0]);
                // A missing container gives 0, not an exception.
                vmResult = container != null && container.selectable ? 1 : 0;
                break;
            }

            case 0x1266:
                ((ScrollBar)findNode(args[0])).position = args[1];
                break;

            case 0x1267:
                ((ScrollBar)findNode(args[0])).range = args[1];
                break;

            case 0x1268:
                ((LayoutContainer)findNode(args[0])).setLooping(args[1] == 1);
                break;

            case 0x1269:
                ((IconView)findNode(args[0])).setFrame(args[1]);
                break;

            case 0x126A:
            {
                IconView view = (IconView)findNode(args[0]);
                String overlayName = (String)resolve(args[1]);
                view.overlay = (Sprite) GameUtil.getGlobal(overlayName);
                view.overlayX = args[2];
                view.overlayY = args[3];
                view.overlayWidth = args[4];
                view.overlayHeight = args[5];
                break;
            }

            case 0x126B:
                ((IconView)findNode(args[0])).overlayFrame = args[1];
                break;

            case 0x126C:
                ((LayoutContainer)findNode(args[0])).setSpacing(args[1], args[2]);
                break;

            case 0x126D:
                vmResult = ((TextListBox)findNode(args[0])).lineSpacing;
                break;

            case 0x126E:
                findNode(args[0]).setQuad(args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
                break;

            case 0x126F:
                ((LayoutContainer)findNode(args[0])).clearLayout();
                break;

            case 0x1270:
                ((LayoutContainer)findNode(args[0])).updateChildBounds();
                break;

            case 0x1271:
                ((LayoutContainer)findNode(args[0])).scrollTo(args[1]);
                break;

            case 0x1272:
                // 0x1272 registers the focused entry's data array, while 0x127E registers the
                // entry object itself.
                if(Page.focusedEntry != null)
                    vmResult = register(Page.focusedEntry.data);
                break;

            case 0x1273:
                vmResult = new NumberLabel((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1274:
            {
                NumberLabel label = (NumberLabel)findNode(args[0]);
                String imageName = (String)resolve(args[1]);
                // With a null image name the label's display settings stay unchanged.
                if(imageName != null)
                {
                    label.image = (Sprite) GameUtil.getGlobal(imageName);
                    label.digitFrame = args[3];
                    label.signFrame = args[4];
                    label.spacing = args[5];
                    label.anchor = args[6];
                    label.showSign = args[2] == 1;
                }
                break;
            }

            case 0x1275:
            {
                NumberLabel label = (NumberLabel)findNode(args[0]);
                String text = (String)resolve(args[1]);
                label.text = text;
                if(text != null)
                {
                    // Non-numeric text throws NumberFormatException, which reaches the caller. The
                    // stored text holds the absolute value, with a sign only when showSign is set:
                    // "-7" stays "-7" with showSign and becomes "7" without it; "5" becomes "+5"
                    // or "5".
                    label.value = Integer.parseInt(text);
                    if(label.value >= 0)
                    {
                        if(label.showSign)
                            label.text = "+" + label.value;
                        else
                            label.text = "" + label.value;
                    }
                    else
                    {
                        if(label.showSign)
                            label.text = "-" + (-label.value);
                        else
                            label.text = "" + (-label.value);
                    }
                }
                break;
            }

            case 0x1276:
            {
                IconView view = (IconView)findNode(args[0]);
                view.animated = args[1] == 1;
                view.animationDelay = args[2];
                break;
            }

            case 0x1277:
            {
                IconView view = (IconView)findNode(args[0]);
                view.background = (int[])resolve(args[1]);
                break;
            }

            case 0x1278:
            {
                Page page = ScriptSession.getCurrentPage();
                if(page != null)
                    vmResult = register(page.data);
                break;
            }

            case 0x1279:
            {
                GameObject entry = ScriptSession.findEntryIn((Page)findNode(args[0]), args[1], args[2]);
                if(entry != null)
                    vmResult = register(entry.data);
                break;
            }

            case 0x127A:
            {
                GameObject entry = ScriptSession.findEntryAt(args[0], args[1]);
                if(entry != null)
                    vmResult = register(entry.data);
                break;
            }

            case 0x127B:
                Page.focusedEntry = findNode(args[0]);
                break;

            case 0x127C:
            {
                Page page = (Page)findNode(args[0]);
                if(page != null)
                    vmResult = register(page.userData);
                break;
            }

            case 0x127D:
            {
                // invokes the entry's script handler stored in data[23] on the session's VM
                ScriptVM vm = ((ScriptSession)resolve(args[0])).getVm();
                GameObject entry = findNode(args[1]);
                // Only a positive handler id in data[23] is called. The target VM is locked, and
                // the object arguments are registered in its table because handles are per VM.
                if(entry != null && entry.data[23] > 0)
                {
                    synchronized(vm)
                    {
                        vm.call(entry.data[23],
                            new int[] { entry.data[33], args[2], args[3], vm.register(resolve(args[4])), vm.register(resolve(args[5])),
                            vm.register(resolve(args[6])) });
                    }
                }
                break;
            }

            case 0x127E:
                if(Page.focusedEntry != null)
                    vmResult = register(Page.focusedEntry);
                break;

            case 0x127F:
                vmResult = GameUtil.isInside(args[0], args[1], args[2], args[3], args[4], args[5]) ? 1 : 0;
                break;

            case 0x1280:
                vmResult = register(((ScriptSession)resolve(args[0])).getRoot());
                break;

            case 0x1281:
                vmResult = ((Page)findNode(args[0])).closing ? 0 : 1;
                break;

            case 0x1282:
            {
                TextListBox tlb1001 = (TextListBox)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                tlb1001.background = background;
                if(iconName != null)
                {
                    tlb1001.icon = (Sprite) GameUtil.getGlobal(iconName);
                    tlb1001.iconFrame = args[3];
                }
                break;
            }

            case 0x1283:
                ((LayoutContainer)findNode(args[0])).scroll();
                break;

            case 0x1284:
                vmResult = findNode(args[0]).getAbsoluteX();
                break;

            case 0x1285:
                vmResult = findNode(args[0]).getAbsoluteY();
                break;

            case 0x1286:
                ((TextListBox) findNode(args[0])).lineSpacing = args[1];
                break;

            case 0x1287:
                ((LayoutContainer)findNode(args[0])).vertical = args[1] == 1;
                break;

            case 0x1288:
                findNode(args[0]).setSize(args[1], args[2]);
                break;

            case 0x1289:
                vmResult = findNode(args[0]).getWidth();
                break;

            case 0x128A:
                vmResult = findNode(args[0]).getHeight();
                break;

            case 0x128B:
                findNode(args[0]).setMinSize(args[1], args[2]);
                break;

            case 0x128C:
                vmResult = new ActorView((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x128D:
            {
                ActorView view = (ActorView)findNode(args[0]);
                // Looks the actor up by the key made from args[1] and args[2]; a missing actor is
                // passed on as null.
                view.setActor((Actor)GameWorld.actorTable.get(GameUtil.makeKey(args[1], args[2])), args[3]);
                break;
            }

            case 0x128E:
                ((ActorView)findNode(args[0])).setActor((Actor)resolve(args[1]), args[2]);
                break;

            case 0x128F:
                vmResult = register(((ActorView)findNode(args[0])).actor);
                break;

            case 0x1290:
                ((ActorView)findNode(args[0])).setFlipped(args[1] == 1);
                break;

            case 0x1291:
                // Resolves a handle from another session's VM and registers the object here, since
                // that handle means nothing in this VM.
                vmResult = register(((ScriptSession)resolve(args[0])).getVm().resolve(args[1]));
                break;

            case 0x1292:
                ((Page)findNode(args[0])).needsRepaint = true;
                break;

            case 0x1293:
                ((Page)findNode(args[0])).blocking = args[1] == 1;
                break;

            case 0x1294:
                vmResult = Page.modal ? 1 : 0;
                break;

            case 0x1295:
                Page.modal = args[0] == 1;
                break;

            case 0x1296:
                vmResult = GameUtil.intersects(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
                break;

            case 0x1297:
                vmResult = GameUtil.encloses(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
                break;

            case 0x1298:
                // 0x1298 gives the dragged entry's data[33]; 0x1299 registers the entry itself.
                // Both give 0 when nothing is dragged.
                if(Page.draggedEntry != null)
                    vmResult = Page.draggedEntry.data[33];
                break;

            case 0x1299:
                if(Page.draggedEntry != null)
                    vmResult = register(Page.draggedEntry);
                break;

            case 0x129A:
                Page.draggedEntry = findNode(args[0]);
                break;

            case 0x129B:
                // The copy belongs to this VM's host session, and its data[33] is returned.
                vmResult = findNode(args[0]).duplicate((ScriptSession) host).data[33];
                break;

            case 0x129C:
                vmResult = register(((LayoutContainer)findNode(args[0])).getChildArray());
                break;

            case 0x129D:
                vmResult = register(((LayoutContainer)findNode(args[0])).getChild(args[1]));
                break;

            case 0x129E:
                vmResult = ((LayoutContainer)findNode(args[0])).children.size();
                break;

            case 0x129F:
                ((LayoutContainer)findNode(args[0])).addChild(findNode(args[1]), args[2]);
                break;

            case 0x12A0:
                vmResult = register(((LayoutContainer)findNode(args[0])).children);
                break;

            case 0x12A1:
                vmResult = register(GameObject.create((ScriptSession) host, findNode(args[0]), args[1]));
                break;

            case 0x12A2:
                vmResult = register(((LayoutContainer)findNode(args[0])).getSelectedChild());
                break;

            case 0x12A3:
                vmResult = register(((LayoutContainer)findNode(args[0])).getVisibleChild(args[1]));
                break;

            case 0x12A4:
            {
                Page page = (Page)findNode(args[0]);
                if(page.parentNode != null)
                    vmResult = register(page.parentNode.data);
                break;
            }

            case 0x12A5:
                vmResult = register(((Page)findNode(args[0])).parentNode);
                break;

            case 0x12A6:
                vmResult = ((Page)findNode(args[0])).contains(findNode(args[1])) ? 1 : 0;
                break;

            case 0x12A7:
                vmResult = register(ScriptSession.currentScriptName());
                break;

            case 0x12A8:
                vmResult = findNode(args[0]).isActive() ? 1 : 0;
                break;

            case 0x12A9:
                findNode(args[0]).setSelected(args[1] == 1);
                break;

            case 0x12AA:
                RequestTask.notifyEvent(args[0]);
                break;

            case 0x12AB:
                RequestTask.notifyState(args[0]);
                break;

            case 0x12AC:
                RequestTask.notifyMode(args[0]);
                break;

            case 0x12AD:
            {
                // runs the entry's removal handler (data[22]) before disposing it
                GameObject entry = findNode(args[0]);
                if(entry != null)
                {
                    // A positive data[22] names a removal handler. It runs under this VM's lock,
                    // before the entry is disposed and removed from the session, so the handler
                    // still sees a live entry.
                    if(entry.data[22] > 0)
                    {
                        synchronized(this)
                        {
                            callSynchronized(entry.data[22], new int[] { entry.data[33] });
                        }
                    }
                    entry.dispose();
                    ((ScriptSession) host).removeEntry(entry);
                }
                break;
            }

            case 0x12AE:
                vmResult = register(findNode(args[0]));
                break;

            case 0x12AF:
                ((Page)findNode(args[0])).keepOnTop = args[1] == 1;
                break;

            case 0x12B0:
            {
                // fill width as a percentage of the inner width
                TextWidget widget = (TextWidget)findNode(args[0]);
                int percent = args[1];
                // Percentage of the inner width, data[5] minus data[9] and data[11]. Example: 120
                // − 10 − 10 at 50 gives 50. Integer division rounds down.
                widget.fillWidth = (widget.data[5] - widget.data[9] - widget.data[11]) * percent / 100;
                break;
            }

            case 0x12B1:
                ((TextWidget)findNode(args[0])).fillWidth = args[1];
                break;

            case 0x12B2:
                vmResult = ((TextWidget)findNode(args[0])).fillWidth;
                break;

            case 0x12B3:
            {
                Page page = ScriptSession.findPageAt(args[0], args[1]);
                if(page != null)
                    vmResult = register(page.data);
                break;
            }

            case 0x12B4:
                ((LayoutContainer)findNode(args[0])).insertChild(findNode(args[1]), args[2]);
                break;

            case 0x12B5:
                ((LayoutContainer)findNode(args[0])).setHorizontalFlow(args[1], args[2]);
                break;

            case 0x12B6:
                ((LayoutContainer)findNode(args[0])).setVerticalFlow(args[1], args[2]);
                break;

            case 0x12B7:
                ((LayoutContainer)findNode(args[0])).setFixedCellSize(args[1], args[2]);
                break;

            case 0x12B8:
                ((LayoutContainer)findNode(args[0])).setTableLayout(args[1], args[2], args[3], args[4]);
                break;

            case 0x12B9:
                ((LayoutContainer)findNode(args[0])).setCellSizeRatio(args[1], args[2]);
                break;

            case 0x12BA:
                ((LayoutContainer)findNode(args[0])).setBorderLayout(args[1], args[2], args[3], args[4]);
                break;

            case 0x12BB:
                ((TextWidget)findNode(args[0])).centered = args[1] == 1;
                break;

            case 0x12BC:
                ((TextWidget)findNode(args[0])).textColor = args[1];
                break;

            case 0x12BD:
                ((TextWidget)findNode(args[0])).outlineColor = args[1];
                break;

            case 0x12BE:
                ((TextWidget)findNode(args[0])).anchor = args[1];
                break;

            case 0x12BF:
                ((TextWidget)findNode(args[0])).background = (int[])resolve(args[1]);
                break;

            case 0x12C0:
                ((TextWidget)findNode(args[0])).iconFrame = args[1];
                break;

            case 0x12C1:
                ((TextListBox)findNode(args[0])).textColor = args[1];
                break;

            case 0x12C2:
                ((TextListBox)findNode(args[0])).wrap = args[1] == 1;
                break;

            case 0x12C3:
                vmResult = ((TextListBox)findNode(args[0])).scrollOffset;
                break;

            case 0x12C4:
                vmResult = ((TextListBox)findNode(args[0])).contentHeight;
                break;

            case 0x12C5:
                vmResult = ((TextListBox)findNode(args[0])).lineCount;
                break;

            case 0x12C6:
                vmResult = ((TextListBox)findNode(args[0])).visibleLines;
                break;

            case 0x12C7:
                vmResult = ((TextListBox)findNode(args[0])).firstLine;
                break;

            case 0x12C8:
                vmResult = ((TextListBox)findNode(args[0])).maxScroll;
                break;

            case 0x12C9:
                ((TextListBox)findNode(args[0])).background = (int[])resolve(args[1]);
                break;

            case 0x12CA:
                ((TextListBox)findNode(args[0])).iconFrame = args[1];
                break;

            case 0x12CB:
                vmResult = register(findNode(args[0]).userData);
                break;

            case 0x12CC:
                vmResult = register(findNode(args[0]).name);
                break;

            case 0x12CD:
                ((IconView)findNode(args[0])).imageX = args[1];
                break;

            case 0x12CE:
                ((IconView)findNode(args[0])).imageY = args[1];
                break;

            case 0x12CF:
                ((LayoutContainer)findNode(args[0])).setSelectedIndex(args[1]);
                break;

            case 0x12D0:
            {
                GameObject entry = findNode(args[1]);
                // Gives -1 when the child handle resolves to nothing.
                if(entry != null)
                    vmResult = ((LayoutContainer)findNode(args[0])).indexOfChild(entry);
                else
                    vmResult = -1;
                break;
            }

            case 0x12D1:
                vmResult = register(host);
                break;

            case 0x12D2:
                // Reads the interrupt flag of another session's VM, not this one.
                vmResult = ((ScriptSession)resolve(args[0])).vm.interruptRequested ? 1 : 0;
                break;

            case 0x12D3:
                ((Page)findNode(args[0])).hidden = args[1] == 1;
                break;

            case 0x12D4:
                vmResult = ((Page)findNode(args[0])).hidden ? 1 : 0;
                break;

            case 0x12D5:
                vmResult = ((IconView)findNode(args[0])).overlayX;
                break;

            case 0x12D6:
                vmResult = ((IconView)findNode(args[0])).overlayY;
                break;

            case 0x12D7:
                vmResult = ((IconView)findNode(args[0])).overlayWidth;
                break;

            case 0x12D8:
                vmResult = ((IconView)findNode(args[0])).overlayHeight;
                break;

            case 0x12D9:
                vmResult = ((IconView)findNode(args[0])).overlayFrame;
                break;

            case 0x12DA:
                vmResult = ((IconView)findNode(args[0])).frame;
                break;

            case 0x12DB:
                vmResult = ((IconView)findNode(args[0])).pressed ? 1 : 0;
                break;

            case 0x12DC:
                vmResult = ((LayoutContainer)findNode(args[0])).scrollX;
                break;

            case 0x12DD:
                vmResult = ((LayoutContainer)findNode(args[0])).scrollY;
                break;

            default:
                break;
            }
        }
        catch(Throwable throwable)
        {
            // Rethrows the original throwable, checked ones such as IOException from the stream
            // opcodes included, so the caller sees the real exception without this method
            // declaring it.
            throw sneakyThrow(throwable);
        }
        return vmResult;
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // Records the label for opcode 0x67 and always returns the display to the main screen,
        // whatever command was pressed.
        lastCommandLabel = cmd.getLabel();
        GameConfig.display.setCurrent(GameConfig.mainScreen);
        // When an interrupt was requested, the last value is set to 1 for the waiting script.
        if(interruptRequested)
            setLastValue(1);
    }

    public static byte[] readRecordBytes(String channel) {
        // Uses tag 0, the same as opcodes 0xD0 and 0xD1, so Java code and scripts read the same
        // records.
        return GameUtil.readTaggedRecord(channel, (byte) 0);
    }

    public static boolean writeRecordBytes(String channel, byte[] payload) {
        return GameUtil.writeTaggedRecord(channel, payload, (byte) 0);
    }

    // Looks up the entry whose id is stored at index 29 of the referenced data array.
    private GameObject findNode(int fieldIdx) {
        // Node handles refer to a GameObject's int[] data. The entry id is kept at index 29, and a
        // null data array gives null.
        int[] data = (int[])resolve(fieldIdx);
        if(data != null)
            return ScriptSession.getEntry(data[29]);
        return null;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so checked throwables pass
        // through undeclared. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }
}
