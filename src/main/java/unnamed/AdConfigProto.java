/*
 * Defines two immutable protobuf lite messages and their builders, with the wire format coded by
 * hand. SourceConfigs holds a version and a list of SourceConfig entries, and each entry has a
 * host, an error marker, a rule and two lists of replacement strings. Parsing goes through each
 * PARSER into a private stream constructor that fills the fields tag by tag and then freezes the
 * lists. Building goes through a Builder that copies its lists into the message. Singular fields
 * have presence bits in bitField0_, repeated fields count as present when non-empty, and sizes are
 * computed once and cached.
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
 * The per-site transcoding rules: a {@link SourceConfig} tells how a
 * source site's chapter page is turned into text (error marker, content replacements, rule and
 * its replacements); {@link SourceConfigs} is the versioned set of them that a config action carries.
 * Protobuf-java 2.6.1 lite messages, written by hand.
 *
 * <pre>
 * message SourceConfig {
 *     optional string host = 1;
 *     optional string error = 2;           // text found only on the site's error page
 *     repeated string contentreplace = 3;  // replacements applied to the raw page first
 *     optional string rule = 4;            // the rule that picks the chapter text out of the page
 *     repeated string replace = 5;         // replacements applied with the rule
 * }
 * message SourceConfigs {
 *     optional int32 configversion = 1;
 *     repeated SourceConfig sourceconfigs = 2;
 * }
 * </pre>
 */
public final class AdConfigProto {

    /**
     * Only holds the nested message classes and is never instantiated.
     */
    private AdConfigProto() {
    }

    /** The transcoding rules of one source site. */
    public static final class SourceConfig extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Each parse runs the stream constructor below; on malformed input the exception carries
         * whatever was read so far.
         */
        public static final Parser<SourceConfig> PARSER = new AbstractParser<SourceConfig>() {
            @Override
            public SourceConfig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SourceConfig(input, extensionRegistry);
            }
        };
        /**
         * Built with the no-init constructor and then given empty defaults with no presence bits.
         * mergeFrom recognises it by identity and skips it.
         */
        private static final SourceConfig defaultInstance;

        static {
            defaultInstance = new SourceConfig(true);
            defaultInstance.initFields();
        }

        /**
         * Presence bits: 1 for host, 2 for error, 4 for rule. Repeated fields have no bit.
         */
        private int bitField0_;
        private String host_;
        private String error_;
        private List<String> contentreplace_;
        private String rule_;
        private List<String> replace_;
        /**
         * Stays -1 until getSerializedSize first runs. The cache stays valid because the fields
         * are set only while the message is being parsed or built.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Leaves the fields unset; buildPartial assigns them right after.
         */
        private SourceConfig(Builder builder) {
            super(builder);
        }

        /**
         * Leaves every field null. Only the default instance uses this constructor, and initFields
         * must follow it.
         */
        private SourceConfig(boolean noInit) {
        }

        private SourceConfig(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 records that contentreplace_ has been replaced by a fresh ArrayList during
            // this parse, and bit 2 does the same for replace_. Until then both hold the immutable
            // empty list from initFields.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    // A tag is the field number shifted left by three plus the wire type; readTag
                    // gives 0 at the end of the input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 is field 1 with wire type 2, length-delimited (1 * 8 + 2). A repeated
                        // occurrence overwrites the earlier one, so the last host wins.
                        case 10: {
                            this.bitField0_ |= 1;
                            this.host_ = input.readString();
                            break;
                        }
                        // 18 is field 2, length-delimited (2 * 8 + 2).
                        case 18: {
                            this.bitField0_ |= 2;
                            this.error_ = input.readString();
                            break;
                        }
                        // 26 is field 3 (3 * 8 + 2). Every occurrence appends, keeping wire order
                        // and duplicates.
                        case 26: {
                            if ((mutableBits & 1) != 1) {
                                this.contentreplace_ = new ArrayList<String>();
                                mutableBits |= 1;
                            }
                            this.contentreplace_.add(input.readString());
                            break;
                        }
                        // 34 is field 4 (4 * 8 + 2), and the last occurrence wins.
                        case 34: {
                            this.bitField0_ |= 4;
                            this.rule_ = input.readString();
                            break;
                        }
                        // 42 is field 5 (5 * 8 + 2), appended the same way as field 3.
                        case 42: {
                            if ((mutableBits & 2) != 2) {
                                this.replace_ = new ArrayList<String>();
                                mutableBits |= 2;
                            }
                            this.replace_.add(input.readString());
                            break;
                        }
                        // Unknown fields are skipped and not kept. skipField returns false on an
                        // end-group tag, which ends this message.
                        default:
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching this partly filled message lets Builder.mergeFrom keep what was read
                // before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are rethrown as the protobuf exception type, with the partial
                // message attached.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on failure too, so even an unfinished message exposes only unmodifiable
                // lists.
                if ((mutableBits & 1) == 1) {
                    this.contentreplace_ = Collections.unmodifiableList(this.contentreplace_);
                }
                if ((mutableBits & 2) == 2) {
                    this.replace_ = Collections.unmodifiableList(this.replace_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Defaults for absent fields: empty strings and the shared immutable empty list.
         */
        private void initFields() {
            this.host_ = "";
            this.error_ = "";
            this.contentreplace_ = Collections.emptyList();
            this.rule_ = "";
            this.replace_ = Collections.emptyList();
        }

        public static SourceConfig getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public SourceConfig getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<SourceConfig> getParserForType() {
            return PARSER;
        }

        /**
         * Tells an absent host apart from one set to an empty string; getHost returns an empty
         * string in both cases.
         */
        public boolean hasHost() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getHost() {
            return this.host_;
        }

        public boolean hasError() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getError() {
            return this.error_;
        }

        /**
         * Always unmodifiable: it is either the list frozen after parsing, the copy made by
         * buildPartial, or the empty list.
         */
        public List<String> getContentreplaceList() {
            return this.contentreplace_;
        }

        public boolean hasRule() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getRule() {
            return this.rule_;
        }

        public List<String> getReplaceList() {
            return this.replace_;
        }

        /**
         * There are no required fields, so every message counts as initialized and build never
         * throws for missing fields.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Computes and caches the size before writing; the returned value is not used here.
            getSerializedSize();
            // Fields are written in field-number order. A singular field is written only when its
            // bit is set, so a host set to an empty string is written but an absent one is not.
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.host_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(2, this.error_);
            }
            for (int i = 0; i < this.contentreplace_.size(); i++) {
                output.writeString(3, this.contentreplace_.get(i));
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeString(4, this.rule_);
            }
            for (int i = 0; i < this.replace_.size(); i++) {
                output.writeString(5, this.replace_.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            // For example, host "ab" alone gives 1 tag byte + 1 length byte + 2 bytes = 4. Each
            // list entry adds its own tag, length and bytes.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.host_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.error_);
            }
            for (int i = 0; i < this.contentreplace_.size(); i++) {
                size += CodedOutputStream.computeStringSize(3, this.contentreplace_.get(i));
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeStringSize(4, this.rule_);
            }
            for (int i = 0; i < this.replace_.size(); i++) {
                size += CodedOutputStream.computeStringSize(5, this.replace_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Copies the prototype through mergeFrom, so its set fields and list entries carry over.
         */
        public static Builder newBuilder(SourceConfig prototype) {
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
         * Holds the mutable state; its presence bits use the same values as the message.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<SourceConfig, Builder> {
            private int bitField0_;
            private String host_ = "";
            private String error_ = "";
            private List<String> contentreplace_ = Collections.emptyList();
            private String rule_ = "";
            private List<String> replace_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public SourceConfig getDefaultInstanceForType() {
                return SourceConfig.getDefaultInstance();
            }

            @Override
            public SourceConfig build() {
                // isInitialized is always true, so this never throws and returns the same as
                // buildPartial.
                SourceConfig result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public SourceConfig buildPartial() {
                SourceConfig result = new SourceConfig(this);
                result.host_ = this.host_;
                result.error_ = this.error_;
                // The lists are copied into new ArrayLists before being wrapped, so later changes
                // to this builder never reach a message already built.
                result.contentreplace_ = Collections.unmodifiableList(new ArrayList<String>(this.contentreplace_));
                result.rule_ = this.rule_;
                result.replace_ = Collections.unmodifiableList(new ArrayList<String>(this.replace_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public Builder mergeFrom(SourceConfig other) {
                // The default instance has nothing set, so merging it is skipped by identity.
                if (other == SourceConfig.getDefaultInstance()) {
                    return this;
                }
                // Singular fields are overwritten only when set in other, and lists are appended.
                // For example, replace [a] merged with [b] gives [a, b].
                if (other.hasHost()) {
                    setHost(other.getHost());
                }
                if (other.hasError()) {
                    setError(other.getError());
                }
                if (!other.contentreplace_.isEmpty()) {
                    addAllContentreplace(other.contentreplace_);
                }
                if (other.hasRule()) {
                    setRule(other.getRule());
                }
                if (!other.replace_.isEmpty()) {
                    addAllReplace(other.replace_);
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
                // If parsing fails, the finally block still merges the partial message before the
                // exception leaves, so the builder keeps the fields read up to the error.
                SourceConfig parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (SourceConfig) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder setHost(String value) {
                // Null is rejected; an empty string is allowed and still sets the presence bit.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.host_ = value;
                return this;
            }

            public Builder setError(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.error_ = value;
                return this;
            }

            /**
             * Copy on first write: the list starts as the shared immutable empty list and becomes
             * a private ArrayList before anything is added.
             */
            private void ensureContentreplaceIsMutable() {
                if (!(this.contentreplace_ instanceof ArrayList)) {
                    this.contentreplace_ = new ArrayList<String>(this.contentreplace_);
                }
            }

            /**
             * Appends to the entries already present rather than replacing them.
             */
            public Builder addAllContentreplace(Iterable<? extends String> values) {
                ensureContentreplaceIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.contentreplace_);
                return this;
            }

            public Builder setRule(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.rule_ = value;
                return this;
            }

            private void ensureReplaceIsMutable() {
                if (!(this.replace_ instanceof ArrayList)) {
                    this.replace_ = new ArrayList<String>(this.replace_);
                }
            }

            public Builder addAllReplace(Iterable<? extends String> values) {
                ensureReplaceIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.replace_);
                return this;
            }
        }
    }

    /** A versioned set of site rules. */
    public static final class SourceConfigs extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        public static final Parser<SourceConfigs> PARSER = new AbstractParser<SourceConfigs>() {
            @Override
            public SourceConfigs parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SourceConfigs(input, extensionRegistry);
            }
        };
        private static final SourceConfigs defaultInstance;

        static {
            defaultInstance = new SourceConfigs(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks configversion as present.
         */
        private int bitField0_;
        private int configversion_;
        private List<SourceConfig> sourceconfigs_;
        private int memoizedSerializedSize = -1;

        private SourceConfigs(Builder builder) {
            super(builder);
        }

        private SourceConfigs(boolean noInit) {
        }

        private SourceConfigs(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 8 is field 1 as a varint (1 * 8 + 0); the last occurrence wins.
                        case 8: {
                            this.bitField0_ |= 1;
                            this.configversion_ = input.readInt32();
                            break;
                        }
                        // 18 is field 2, length-delimited (2 * 8 + 2), read as a nested
                        // SourceConfig through its own parser. Entries keep wire order.
                        case 18: {
                            if ((mutableBits & 1) != 1) {
                                this.sourceconfigs_ = new ArrayList<SourceConfig>();
                                mutableBits |= 1;
                            }
                            this.sourceconfigs_.add(input.readMessage(SourceConfig.PARSER, extensionRegistry));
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
                // Frozen even when parsing fails, as in SourceConfig.
                if ((mutableBits & 1) == 1) {
                    this.sourceconfigs_ = Collections.unmodifiableList(this.sourceconfigs_);
                }
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            this.configversion_ = 0;
            this.sourceconfigs_ = Collections.emptyList();
        }

        public static SourceConfigs getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public SourceConfigs getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<SourceConfigs> getParserForType() {
            return PARSER;
        }

        public boolean hasConfigversion() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getConfigversion() {
            return this.configversion_;
        }

        public List<SourceConfig> getSourceconfigsList() {
            return this.sourceconfigs_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Computing the size here also caches, through computeMessageSize, each child's size
            // before the children are written.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.configversion_);
            }
            for (int i = 0; i < this.sourceconfigs_.size(); i++) {
                output.writeMessage(2, this.sourceconfigs_.get(i));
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
                size += CodedOutputStream.computeInt32Size(1, this.configversion_);
            }
            for (int i = 0; i < this.sourceconfigs_.size(); i++) {
                // Each entry costs its tag, a length varint and the child's own size. For example,
                // configversion 3 alone costs 2 bytes: one for the tag and one for the value.
                size += CodedOutputStream.computeMessageSize(2, this.sourceconfigs_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static SourceConfigs parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        /**
         * Malformed bytes throw InvalidProtocolBufferException. An empty array parses to a message
         * with version 0, no presence bit and no entries.
         */
        public static SourceConfigs parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(SourceConfigs prototype) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<SourceConfigs, Builder> {
            private int bitField0_;
            private int configversion_ = 0;
            private List<SourceConfig> sourceconfigs_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public SourceConfigs getDefaultInstanceForType() {
                return SourceConfigs.getDefaultInstance();
            }

            @Override
            public SourceConfigs build() {
                SourceConfigs result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public SourceConfigs buildPartial() {
                SourceConfigs result = new SourceConfigs(this);
                result.configversion_ = this.configversion_;
                // Copied and wrapped the same way as in SourceConfig, so later changes to the
                // builder do not reach the message.
                result.sourceconfigs_ = Collections.unmodifiableList(new ArrayList<SourceConfig>(this.sourceconfigs_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public Builder mergeFrom(SourceConfigs other) {
                if (other == SourceConfigs.getDefaultInstance()) {
                    return this;
                }
                if (other.hasConfigversion()) {
                    setConfigversion(other.getConfigversion());
                }
                if (!other.sourceconfigs_.isEmpty()) {
                    addAllSourceconfigs(other.sourceconfigs_);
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
                SourceConfigs parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // As in SourceConfig, the partial message is merged in the finally block
                    // before the exception is rethrown.
                    parsedMessage = (SourceConfigs) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Sets the presence bit even for 0, so a version of 0 is still written and reported by
             * hasConfigversion.
             */
            public Builder setConfigversion(int value) {
                this.bitField0_ |= 1;
                this.configversion_ = value;
                return this;
            }

            private void ensureSourceconfigsIsMutable() {
                if (!(this.sourceconfigs_ instanceof ArrayList)) {
                    this.sourceconfigs_ = new ArrayList<SourceConfig>(this.sourceconfigs_);
                }
            }

            /**
             * The given builder is built at the moment of the call, so later changes to it do not
             * affect the added entry.
             */
            public Builder addSourceconfigs(SourceConfig.Builder builderForValue) {
                ensureSourceconfigsIsMutable();
                this.sourceconfigs_.add(builderForValue.build());
                return this;
            }

            /**
             * Appends to the existing entries rather than replacing them.
             */
            public Builder addAllSourceconfigs(Iterable<? extends SourceConfig> values) {
                ensureSourceconfigsIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.sourceconfigs_);
                return this;
            }
        }
    }
}
