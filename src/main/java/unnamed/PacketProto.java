/*
 * Defines the three protobuf lite messages of the config exchange and their builders. A request is
 * made by adding one Action per config to a ReqPacket builder and is serialized with writeTo. The
 * answer is read with ResPacket.parseFrom, whose resActions list holds nested Actions parsed
 * through Action.PARSER. Each message keeps presence bits for its single fields, an unmodifiable
 * list for its repeated field, and a cached serialized size. Builders copy their lists on build,
 * so a built message never shares a list that a builder can still change.
 */
package unnamed;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messages of the config sync exchange (URL_CONFIG_URL): the app posts a {@link ReqPacket}
 * naming each config it keeps and its version, the server answers with a {@link ResPacket}
 * carrying the newer configs as actions, whose data is the config message of that name.
 * Protobuf-java 2.6.1 lite messages, written by hand.
 *
 * <pre>
 * message Action {
 *     optional string name = 1;     // "UrlConfig", "LoadingConfig", "AdConfig", "BookCategoryConfig" ...
 *     optional int32 version = 2;
 *     optional bytes data = 3;      // the serialized config message (answers only)
 * }
 * message ReqPacket {
 *     repeated Action reqActions = 1;
 * }
 * message ResPacket {
 *     optional int32 rescode = 1;   // 0 = ok
 *     repeated Action resActions = 2;
 * }
 * </pre>
 */
public final class PacketProto {

    /**
     * Only groups the nested message classes; it has no instances.
     */
    private PacketProto() {
    }

    /** One config: its name, version and (in answers) its data. */
    public static final class Action extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Used both for top-level parsing and by the packet parsers, which hand each nested
         * Action's bytes to it through readMessage.
         */
        public static final Parser<Action> PARSER = new AbstractParser<Action>() {
            @Override
            public Action parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Action(input, extensionRegistry);
            }
        };
        /**
         * The shared empty Action. Builders and mergeFrom compare against it by identity.
         */
        private static final Action defaultInstance;

        static {
            defaultInstance = new Action(true);
            defaultInstance.initFields();
        }

        /**
         * Presence bits: 1 name, 2 version, 4 data.
         */
        private int bitField0_;
        private String name_;
        private int version_;
        /**
         * Kept as a ByteString, which cannot be changed after creation, so sharing it between a
         * builder and a message needs no copy.
         */
        private ByteString data_;
        private int memoizedSerializedSize = -1;

        private Action(Builder builder) {
            super(builder);
        }

        private Action(boolean noInit) {
        }

        private Action(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Sets the defaults first: an empty name, version 0, and ByteString.EMPTY for data, so
            // getData never returns null.
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        // A zero tag means the input is used up.
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 length-delimited (1 × 8 + 2), 16 is field 2 as a
                        // varint (2 × 8 + 0), and 26 is field 3 length-delimited (3 × 8 + 2).
                        case 10: {
                            this.bitField0_ |= 1;
                            this.name_ = input.readString();
                            break;
                        }
                        case 16: {
                            this.bitField0_ |= 2;
                            this.version_ = input.readInt32();
                            break;
                        }
                        case 26: {
                            this.bitField0_ |= 4;
                            // readBytes takes the length prefix and returns exactly that many
                            // bytes. A zero length gives an empty ByteString with the bit still
                            // set.
                            this.data_ = input.readBytes();
                            break;
                        }
                        default:
                            // Unknown fields are skipped. A false result from skipField, on an
                            // end-group tag, stops reading.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly read Action travels with the exception.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            this.name_ = "";
            this.version_ = 0;
            this.data_ = ByteString.EMPTY;
        }

        public static Action getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Action getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Action> getParserForType() {
            return PARSER;
        }

        public boolean hasName() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getName() {
            return this.name_;
        }

        public boolean hasVersion() {
            return (this.bitField0_ & 2) == 2;
        }

        public int getVersion() {
            return this.version_;
        }

        public boolean hasData() {
            // Tells an action that carries data, even empty data, from one where data was never
            // set.
            return (this.bitField0_ & 4) == 4;
        }

        public ByteString getData() {
            return this.data_;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields, so every Action is complete.
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            // Fields go out in number order and only when set. Name "AdConfig" with version 3
            // writes 0A 08, then the 8 name bytes, then 10 03: 12 bytes in all.
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.name_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeInt32(2, this.version_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeBytes(3, this.data_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.name_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.version_);
            }
            if ((this.bitField0_ & 4) == 4) {
                // Bytes cost a tag, a length varint and the content, like strings. A 200-byte data
                // adds 1 + 2 + 200 = 203, since 200 needs two varint bytes.
                size += CodedOutputStream.computeBytesSize(3, this.data_);
            }
            // Cached because no method changes an Action after it is built.
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(Action prototype) {
            // Copies only the fields whose bits are set in the prototype.
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Holds name, version and data with their presence bits until buildPartial copies them
         * into a new Action.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Action, Builder> {
            private int bitField0_;
            private String name_ = "";
            private int version_ = 0;
            private ByteString data_ = ByteString.EMPTY;

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Action getDefaultInstanceForType() {
                return Action.getDefaultInstance();
            }

            @Override
            public Action build() {
                Action result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Action buildPartial() {
                Action result = new Action(this);
                result.name_ = this.name_;
                result.version_ = this.version_;
                // The ByteString is shared, not copied, since it cannot change.
                result.data_ = this.data_;
                // Bits are copied together with the values, so unset fields stay absent in the
                // result.
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public Builder mergeFrom(Action other) {
                // Identity test for the empty Action, which has nothing to merge.
                if (other == Action.getDefaultInstance()) {
                    return this;
                }
                if (other.hasName()) {
                    setName(other.getName());
                }
                if (other.hasVersion()) {
                    setVersion(other.getVersion());
                }
                // Data replaces rather than appends: merging two Actions that both have data keeps
                // the second one's.
                if (other.hasData()) {
                    setData(other.getData());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Action parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partial Action from a failed parse is still merged in finally, and then
                    // the error is rethrown.
                    parsedMessage = (Action) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder setName(String value) {
                // Nulls are refused so name_ and data_ are never null, as the size and write code
                // expect.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.name_ = value;
                return this;
            }

            public Builder setVersion(int value) {
                this.bitField0_ |= 2;
                this.version_ = value;
                return this;
            }

            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.data_ = value;
                return this;
            }
        }
    }

    /** The request: one action per config handler, with the version the app holds. */
    public static final class ReqPacket extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Parses a whole request; each nested Action goes through Action.PARSER.
         */
        public static final Parser<ReqPacket> PARSER = new AbstractParser<ReqPacket>() {
            @Override
            public ReqPacket parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ReqPacket(input, extensionRegistry);
            }
        };
        private static final ReqPacket defaultInstance;

        static {
            defaultInstance = new ReqPacket(true);
            defaultInstance.initFields();
        }

        /**
         * Holds an empty list by default, a fresh ArrayList while parsing, and an unmodifiable
         * list once parsed or built, so callers of getReqActionsList cannot change a message.
         */
        private List<Action> reqActions_;
        /**
         * -1 until getSerializedSize first runs. The size of an empty packet is 0, not -1.
         */
        private int memoizedSerializedSize = -1;

        private ReqPacket(Builder builder) {
            super(builder);
        }

        /**
         * Skips field setup; used only for the default instance.
         */
        private ReqPacket(boolean noInit) {
        }

        private ReqPacket(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 records that reqActions_ was replaced by a new ArrayList during this parse.
            // The first Action creates the list, and the finally block then knows to wrap it.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 length-delimited. Each occurrence is one more Action,
                        // appended in wire order, so duplicates are all kept.
                        case 10: {
                            if ((mutableBits & 1) != 1) {
                                this.reqActions_ = new ArrayList<Action>();
                                mutableBits |= 1;
                            }
                            // readMessage reads the length prefix and parses exactly that many
                            // bytes as an Action.
                            this.reqActions_.add(input.readMessage(Action.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Wrapped even when parsing failed, so the unfinished message handed out with the
                // exception is unmodifiable too.
                if ((mutableBits & 1) == 1) {
                    this.reqActions_ = Collections.unmodifiableList(this.reqActions_);
                }
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            // A shared immutable empty list, so a message with no actions never allocates one.
            this.reqActions_ = Collections.emptyList();
        }

        public static ReqPacket getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ReqPacket getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<ReqPacket> getParserForType() {
            return PARSER;
        }

        public List<Action> getReqActionsList() {
            // Unmodifiable: adding to it throws UnsupportedOperationException, so changes must go
            // through a builder.
            return this.reqActions_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Runs the size pass first, which also caches every nested Action's size before any
            // byte is written.
            getSerializedSize();
            // Each Action is written as tag 10, its size, and then its bytes, in list order. An
            // empty list writes nothing, giving a zero-length message.
            for (int i = 0; i < this.reqActions_.size(); i++) {
                output.writeMessage(1, this.reqActions_.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            for (int i = 0; i < this.reqActions_.size(); i++) {
                // computeMessageSize asks each Action for its own cached size and adds the tag and
                // the length prefix, so an Action of 12 bytes costs 1 + 1 + 12 = 14.
                size += CodedOutputStream.computeMessageSize(1, this.reqActions_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static ReqPacket parseFrom(byte[] data) throws InvalidProtocolBufferException {
            // A zero-length array parses to a ReqPacket with no actions.
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(ReqPacket prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Collects Actions for a request. The list starts as the shared empty list and becomes an
         * ArrayList on the first add.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<ReqPacket, Builder> {
            private List<Action> reqActions_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public ReqPacket getDefaultInstanceForType() {
                return ReqPacket.getDefaultInstance();
            }

            @Override
            public ReqPacket build() {
                ReqPacket result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ReqPacket buildPartial() {
                ReqPacket result = new ReqPacket(this);
                // Copies the list, so Actions added to the builder later do not show up in a
                // packet that is already built.
                result.reqActions_ = Collections.unmodifiableList(new ArrayList<Action>(this.reqActions_));
                return result;
            }

            @Override
            public Builder mergeFrom(ReqPacket other) {
                if (other == ReqPacket.getDefaultInstance()) {
                    return this;
                }
                // Actions are appended, never replaced: merging a packet of 2 actions into a
                // builder holding 3 leaves 5.
                if (!other.reqActions_.isEmpty()) {
                    addAllReqActions(other.reqActions_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ReqPacket parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Merges what was parsed before the error, then rethrows it.
                    parsedMessage = (ReqPacket) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private void ensureReqActionsIsMutable() {
                // The initial empty list is not an ArrayList, so the first add copies it into one.
                // Every later add finds an ArrayList and reuses it.
                if (!(this.reqActions_ instanceof ArrayList)) {
                    this.reqActions_ = new ArrayList<Action>(this.reqActions_);
                }
            }

            public Builder addReqActions(Action value) {
                // Null Actions are refused, so the list holds only real messages.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReqActionsIsMutable();
                this.reqActions_.add(value);
                return this;
            }

            public Builder addAllReqActions(Iterable<? extends Action> values) {
                ensureReqActionsIsMutable();
                // Appends all the values in their iteration order.
                AbstractMessageLite.Builder.addAll(values, this.reqActions_);
                return this;
            }
        }
    }

    /** The answer: a result code (0 = ok) and the configs that are newer than the app's. */
    public static final class ResPacket extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        public static final Parser<ResPacket> PARSER = new AbstractParser<ResPacket>() {
            @Override
            public ResPacket parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ResPacket(input, extensionRegistry);
            }
        };
        private static final ResPacket defaultInstance;

        static {
            defaultInstance = new ResPacket(true);
            defaultInstance.initFields();
        }

        /**
         * Presence bit 1 marks rescode. The repeated field needs no bit, because an empty list
         * means absent.
         */
        private int bitField0_;
        private int rescode_;
        private List<Action> resActions_;
        private int memoizedSerializedSize = -1;

        private ResPacket(Builder builder) {
            super(builder);
        }

        private ResPacket(boolean noInit) {
        }

        private ResPacket(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Same list handling as in ReqPacket: bit 1 means resActions_ is a new ArrayList that
            // must be wrapped in finally.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 as a varint, the result code. Tag 18 is field 2
                        // length-delimited, one Action each.
                        case 8: {
                            this.bitField0_ |= 1;
                            this.rescode_ = input.readInt32();
                            break;
                        }
                        case 18: {
                            if ((mutableBits & 1) != 1) {
                                this.resActions_ = new ArrayList<Action>();
                                mutableBits |= 1;
                            }
                            // Each Action in the answer is parsed on its own by Action.PARSER. An
                            // error inside one ends the whole packet parse.
                            this.resActions_.add(input.readMessage(Action.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                if ((mutableBits & 1) == 1) {
                    this.resActions_ = Collections.unmodifiableList(this.resActions_);
                }
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            // An answer with no rescode field reads as 0 here, the same value as an explicit 0.
            this.rescode_ = 0;
            this.resActions_ = Collections.emptyList();
        }

        public static ResPacket getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ResPacket getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<ResPacket> getParserForType() {
            return PARSER;
        }

        public boolean hasRescode() {
            // Lets a caller tell an answer that sent rescode 0 from one that left it out; both
            // read 0 from getRescode.
            return (this.bitField0_ & 1) == 1;
        }

        public int getRescode() {
            return this.rescode_;
        }

        public List<Action> getResActionsList() {
            return this.resActions_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            // Writes the result code first, then every Action in list order, matching field
            // numbers 1 and 2.
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.rescode_);
            }
            for (int i = 0; i < this.resActions_.size(); i++) {
                output.writeMessage(2, this.resActions_.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, this.rescode_);
            }
            // Rescode 0 and one 14-byte Action give 2 + (1 + 1 + 14) = 18 bytes.
            for (int i = 0; i < this.resActions_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.resActions_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static ResPacket parseFrom(byte[] data) throws InvalidProtocolBufferException {
            // Throws InvalidProtocolBufferException when the bytes are not a valid packet. A
            // missing rescode reads as 0, so callers that need to know should check hasRescode.
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(ResPacket prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builds answers. setRescode sets the code and its bit, and the add methods grow an
         * ArrayList that buildPartial copies.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<ResPacket, Builder> {
            private int bitField0_;
            private int rescode_ = 0;
            private List<Action> resActions_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public ResPacket getDefaultInstanceForType() {
                return ResPacket.getDefaultInstance();
            }

            @Override
            public ResPacket build() {
                ResPacket result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ResPacket buildPartial() {
                ResPacket result = new ResPacket(this);
                result.rescode_ = this.rescode_;
                // Copied and wrapped, so the built packet keeps the actions it had at build time.
                result.resActions_ = Collections.unmodifiableList(new ArrayList<Action>(this.resActions_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public Builder mergeFrom(ResPacket other) {
                if (other == ResPacket.getDefaultInstance()) {
                    return this;
                }
                // rescode is overwritten only when present in other, and actions are appended to
                // any already held.
                if (other.hasRescode()) {
                    setRescode(other.getRescode());
                }
                if (!other.resActions_.isEmpty()) {
                    addAllResActions(other.resActions_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ResPacket parsedMessage = null;
                try {
                    // If parsing fails midway, the actions read so far are still appended before
                    // the error is rethrown.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ResPacket) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder setRescode(int value) {
                this.bitField0_ |= 1;
                this.rescode_ = value;
                return this;
            }

            private void ensureResActionsIsMutable() {
                // Copies the shared empty list into an ArrayList before the first add.
                if (!(this.resActions_ instanceof ArrayList)) {
                    this.resActions_ = new ArrayList<Action>(this.resActions_);
                }
            }

            public Builder addResActions(Action.Builder builderForValue) {
                ensureResActionsIsMutable();
                // Builds the Action from its builder now, so later changes to that builder do not
                // reach this packet.
                this.resActions_.add(builderForValue.build());
                return this;
            }

            public Builder addAllResActions(Iterable<? extends Action> values) {
                ensureResActionsIsMutable();
                // Appends every Action, keeping duplicates and order.
                AbstractMessageLite.Builder.addAll(values, this.resActions_);
                return this;
            }
        }
    }
}
