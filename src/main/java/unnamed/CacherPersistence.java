/*
 * Hand-written protobuf encoding and decoding of cache snapshots, using the library's
 * CodedInputStream and CodedOutputStream without generated classes. CacherData holds a node count
 * and a list of CacherNode, each a key and data byte-string pair. toByteArray writes field 1 and
 * then each node as a length-delimited field 2. parseFrom reads fields in any order and skips
 * unknown ones. IO errors are rethrown as InvalidProtocolBufferException, so callers handle one
 * exception type.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The snapshot file format of MemoryCache, in protobuf wire format:
 * <pre>
 * message CacherNode { bytes key = 1; bytes data = 2; }
 * message CacherData { int32 node_cur_count = 1; repeated CacherNode nodes = 2; }
 * </pre>
 * key and data are Java-serialized objects.
 */
public final class CacherPersistence {

    private CacherPersistence() {
    }

    public static final class CacherNode {
        private final ByteString key;
        private final ByteString data;

        public CacherNode(ByteString key, ByteString data) {
            // Null key or data is replaced by ByteString.EMPTY, so the getters never return null.
            this.key = key == null ? ByteString.EMPTY : key;
            this.data = data == null ? ByteString.EMPTY : data;
        }

        public ByteString getKey() {
            return key;
        }

        public ByteString getData() {
            return data;
        }

        static CacherNode parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
            try {
                CodedInputStream in = bytes.newCodedInput();
                ByteString key = ByteString.EMPTY;
                ByteString data = ByteString.EMPTY;
                while (true) {
                    // A tag is the field number shifted left by 3, combined with the wire type. (1
                    // << 3) | 2 = 10 is field 1, length-delimited; 18 is field 2. readTag returns
                    // 0 at the end of input. A repeated field keeps its last value.
                    int tag = in.readTag();
                    if (tag == 0) {
                        break;
                    } else if (tag == ((1 << 3) | 2)) {
                        key = in.readBytes();
                    } else if (tag == ((2 << 3) | 2)) {
                        data = in.readBytes();
                    } else if (!in.skipField(tag)) {
                        break;
                    }
                }
                return new CacherNode(key, data);
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        void writeTo(CodedOutputStream out, int field) throws IOException {
            // The body is encoded separately so its length is known before it is written as one
            // length-prefixed field. flush is needed first, or bytes still buffered in nested
            // would be missing from body.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            CodedOutputStream nested = CodedOutputStream.newInstance(body);
            nested.writeBytes(1, key);
            nested.writeBytes(2, data);
            nested.flush();
            out.writeBytes(field, ByteString.copyFrom(body.toByteArray()));
        }
    }

    public static final class CacherData {
        private final int nodeCurCount;
        private final List<CacherNode> nodes;

        public CacherData(int nodeCurCount, List<CacherNode> nodes) {
            this.nodeCurCount = nodeCurCount;
            // Copying and wrapping the list keeps later changes to the caller's list out of this
            // object and blocks changes through it.
            this.nodes = Collections.unmodifiableList(new ArrayList<CacherNode>(nodes));
        }

        /** The number of nodes the writer stored; never more than the nodes actually present. */
        public int getNodeCurCount() {
            // Example: a stored count of 5 with 3 parsed nodes gives 3, so a loop up to this count
            // never calls getNodes out of range.
            return Math.min(nodeCurCount, nodes.size());
        }

        public CacherNode getNodes(int index) {
            return nodes.get(index);
        }

        public static CacherData parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            try {
                CodedInputStream in = CodedInputStream.newInstance(bytes);
                int count = 0;
                List<CacherNode> nodes = new ArrayList<CacherNode>();
                while (true) {
                    int tag = in.readTag();
                    if (tag == 0) {
                        break;
                    } else if (tag == ((1 << 3) | 0)) {
                        count = in.readInt32();
                    } else if (tag == ((2 << 3) | 2)) {
                        // Each node's bytes are parsed by CacherNode.parseFrom, so one malformed
                        // node fails the whole parse.
                        nodes.add(CacherNode.parseFrom(in.readBytes()));
                    } else if (!in.skipField(tag)) {
                        break;
                    }
                }
                return new CacherData(count, nodes);
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                out.writeInt32(1, nodeCurCount);
                for (CacherNode node : nodes) {
                    node.writeTo(out, 2);
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                // toByteArray declares no checked exception, so any IOException reaches the caller
                // as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }
}
