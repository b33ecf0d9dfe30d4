/*
 * Protobuf lite messages for three config payloads and the parts nested in them, each type with a
 * stream parser, a size counter, a writer and a builder. Reading enters through a type's PARSER,
 * whose private stream constructor takes one tag at a time, records in bitField0_ which optional
 * fields arrived, and reads nested entries through the child type's PARSER. Writing runs the other
 * way: getSerializedSize sums and caches the byte count, and writeTo emits only fields whose bit
 * is set, in field-number order. Builders keep mutable copies, and buildPartial snapshots them
 * into a message that no method changes afterwards.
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
 * Config messages delivered by the config sync: the splash ("LoadingConfig" = {@link Config}),
 * the ad/game rows ("AdConfig" = {@link AdConfigs}) and the book categories
 * ("BookCategoryConfig" = {@link ConfigSet}). Each is kept on disk as received.
 * Protobuf-java 2.6.1 lite messages, written by hand; they are Serializable (Bundle arguments).
 *
 * <pre>
 * message Config {
 *     optional int32 configversion = 1;
 *     optional int32 start = 2;      // epoch seconds, 0 = no start
 *     optional int32 end = 3;        // epoch seconds, 0 = no end
 *     optional int32 show = 4;       // milliseconds the splash is shown
 *     repeated LoadingResource resources = 5;
 * }
 * message LoadingResource {
 *     optional string uri = 1;
 *     optional string md5 = 2;
 *     optional bool ismain = 3;
 * }
 * message AdConfigs {
 *     optional int32 configversion = 1;
 *     repeated CategoryTag adconfigs = 2;
 *     optional string moreurl = 3;
 * }
 * message CategoryTag {
 *     optional string itemname = 1;
 *     optional string iteminfo = 2;
 *     optional string itemurl = 3;
 *     optional string itemico = 4;
 * }
 * message ConfigSet {
 *     optional int32 configversion = 1;
 *     repeated Category categoryconfigs = 2;
 * }
 * message Category {
 *     optional string name = 1;
 *     repeated Category2 secondcategory = 2;
 * }
 * message Category2 {
 *     optional string name = 1;
 *     repeated BookListItemInfo categoryitems = 2;
 * }
 * message BookListItemInfo {
 *     optional string itemname = 1;
 * }
 * </pre>
 */
public final class ConfigProto {

    /**
     * Only holds the nested message types; the private constructor keeps it from being created.
     */
    private ConfigProto() {
    }

    /** The splash config: when it is shown, for how long, and the files it is made of. */
    public static final class Config extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Entry point for every read of a Config. Both parseFrom and
         * Builder.mergeFrom(CodedInputStream) come here, and each call builds a new instance
         * through the stream constructor rather than filling an existing one.
         */
        public static final Parser<Config> PARSER = new AbstractParser<Config>() {
            @Override
            public Config parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Config(input, extensionRegistry);
            }
        };
        /**
         * Shared message with nothing set. It is returned by getDefaultInstance and
         * getDefaultInstanceForType, and tested by identity in Builder.mergeFrom to skip a merge
         * that would change nothing.
         */
        private static final Config defaultInstance;

        static {
            // The noInit constructor leaves every field at the Java default, so initFields must
            // run right after. Without it, getResourcesCount on the default instance would hit a
            // null list.
            defaultInstance = new Config(true);
            defaultInstance.initFields();
        }

        /**
         * Presence mask: bit 1 configversion, 2 start, 4 end, 8 show. A field sent on the wire
         * with value 0 still gets its bit, so hasStart can tell an explicit 0 from a field never
         * sent. The repeated resources field has no bit; an empty list is its only form of
         * absence.
         */
        private int bitField0_;
        private int configversion_;
        private int start_;
        private int end_;
        private int show_;
        private List<LoadingResource> resources_;
        /**
         * -1 means the size has not been computed yet. The cache holds because a message's fields
         * are fixed once the parser or buildPartial hands it out.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Used by buildPartial, which copies the builder's fields in right after this returns.
         */
        private Config(Builder builder) {
            super(builder);
        }

        /**
         * Used only to create defaultInstance, before initFields runs.
         */
        private Config(boolean noInit) {
        }

        /**
         * Reads fields until readTag returns 0, which happens at the end of the input or, for a
         * nested read, at the end of the length the parent allowed. A tag is the field number
         * shifted left by three, ORed with the wire type. So 8, 16, 24 and 32 are fields 1 to 4 as
         * varints, and 42 is field 5 (5 << 3 | 2) as a length-delimited message. Fields may arrive
         * in any order.
         */
        private Config(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults go in first, so a field absent from the input reads as 0 or an empty list
            // instead of null.
            initFields();
            // Bit 1 is set once resources_ has been swapped from the shared empty list to a list
            // owned by this parse. Adding to the shared list would fail, and the swap must happen
            // only once so that earlier entries are kept.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            this.bitField0_ |= 1;
                            // If tag 8 appears twice, the later value replaces the earlier one;
                            // readInt32 reads a varint and keeps its low 32 bits.
                            this.configversion_ = input.readInt32();
                            break;
                        }
                        case 16: {
                            this.bitField0_ |= 2;
                            this.start_ = input.readInt32();
                            break;
                        }
                        case 24: {
                            this.bitField0_ |= 4;
                            this.end_ = input.readInt32();
                            break;
                        }
                        case 32: {
                            this.bitField0_ |= 8;
                            // show_ takes whatever the sender wrote, negatives included; no range
                            // is checked here.
                            this.show_ = input.readInt32();
                            break;
                        }
                        // Each tag-42 occurrence is one resource appended in wire order, so three
                        // occurrences give a list of three with the first one read at index 0.
                        case 42: {
                            if ((mutableBits & 1) != 1) {
                                this.resources_ = new ArrayList<LoadingResource>();
                                mutableBits |= 1;
                            }
                            // readMessage reads the length prefix and limits the nested parser to
                            // that many bytes. LoadingResource's loop therefore ends at the
                            // entry's end, and control returns here for the next tag.
                            this.resources_.add(input.readMessage(LoadingResource.PARSER, extensionRegistry));
                            break;
                        }
                        // An unknown field is read past and dropped, not kept, so writing this
                        // message again leaves it out. skipField returns false on an end-group
                        // tag, which also ends the loop.
                        default:
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the partly filled message lets Builder.mergeFrom(CodedInputStream)
                // keep whatever fields were read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other stream errors are rewrapped, so callers only handle
                // InvalidProtocolBufferException, and these too carry the partial message.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike, so the list reachable through getResources
                // rejects changes, even in a partial message. With no tag-42 entry the list is
                // still the shared empty one, which already rejects changes.
                if ((mutableBits & 1) == 1) {
                    this.resources_ = Collections.unmodifiableList(this.resources_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Proto2 defaults for absent fields: zeros and an empty, unmodifiable list.
         */
        private void initFields() {
            this.configversion_ = 0;
            this.start_ = 0;
            this.end_ = 0;
            this.show_ = 0;
            this.resources_ = Collections.emptyList();
        }

        public static Config getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Config getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Config> getParserForType() {
            return PARSER;
        }

        /**
         * True when configversion was read from the wire or set on a builder, even to 0.
         * getConfigversion alone returns 0 both in that case and when the field is absent.
         */
        public boolean hasConfigversion() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getConfigversion() {
            return this.configversion_;
        }

        public boolean hasStart() {
            return (this.bitField0_ & 2) == 2;
        }

        public int getStart() {
            return this.start_;
        }

        public boolean hasEnd() {
            return (this.bitField0_ & 4) == 4;
        }

        public int getEnd() {
            return this.end_;
        }

        public boolean hasShow() {
            return (this.bitField0_ & 8) == 8;
        }

        public int getShow() {
            return this.show_;
        }

        public int getResourcesCount() {
            return this.resources_.size();
        }

        /**
         * The index runs from 0 to getResourcesCount() - 1; anything else throws
         * IndexOutOfBoundsException from the list.
         */
        public LoadingResource getResources(int index) {
            return this.resources_.get(index);
        }

        /**
         * Config has no required fields, so build() and parseFrom never reject a message as
         * incomplete.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * getSerializedSize runs first, so the sizes of this message and its resources are
         * computed and cached before any length prefix is written. Fields go out in number order:
         * present scalars first, then one length-delimited entry per resource. The parser accepts
         * them in any order.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.configversion_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeInt32(2, this.start_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeInt32(3, this.end_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeInt32(4, this.show_);
            }
            for (int i = 0; i < this.resources_.size(); i++) {
                output.writeMessage(5, this.resources_.get(i));
            }
        }

        /**
         * Adds the tag and value bytes of each present field, plus each resource's tag, length
         * prefix and body. Example: configversion 3 and show 3000 with no resources. Field 1 costs
         * 1 tag byte plus 1 varint byte; field 4 costs 1 tag byte plus 2, since 3000 is under
         * 16384; so the size is 5. A negative int32 costs 10 value bytes because it is written as
         * a 64-bit varint.
         */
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
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.start_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeInt32Size(3, this.end_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeInt32Size(4, this.show_);
            }
            for (int i = 0; i < this.resources_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(5, this.resources_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * The bytes must hold exactly one Config; malformed input throws
         * InvalidProtocolBufferException. Empty input is valid and gives a message with nothing
         * set, equal in content to the default instance but not the same object.
         */
        public static Config parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Config parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Merges the prototype into a fresh builder, so the builder's resource list is its own
         * copy and changes to it never reach the prototype.
         */
        public static Builder newBuilder(Config prototype) {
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
         * Mutable mirror of a Config with its own presence bits. Setters mark bits, add methods
         * grow an owned list, and build or buildPartial take a snapshot, so one builder can
         * produce several independent messages.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Config, Builder> {
            private int bitField0_;
            private int configversion_ = 0;
            private int start_ = 0;
            private int end_ = 0;
            private int show_ = 0;
            /**
             * Starts as the shared empty list; ensureResourcesIsMutable replaces it with an
             * ArrayList on the first add.
             */
            private List<LoadingResource> resources_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Config getDefaultInstanceForType() {
                return Config.getDefaultInstance();
            }

            /**
             * isInitialized is always true for this type, so this returns the same as buildPartial
             * and never throws for missing fields.
             */
            @Override
            public Config build() {
                Config result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * The list is copied into a new ArrayList and wrapped as unmodifiable, so resources
             * added to the builder later do not appear in this result.
             */
            public Config buildPartial() {
                Config result = new Config(this);
                result.configversion_ = this.configversion_;
                result.start_ = this.start_;
                result.end_ = this.end_;
                result.show_ = this.show_;
                result.resources_ = Collections.unmodifiableList(new ArrayList<LoadingResource>(this.resources_));
                // The mask is copied as is. A field set to 0 on the builder counts as present and
                // is written by writeTo, while a field never set is left out.
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * Scalar fields are taken from other only when other has them set, replacing this
             * builder's values; resources are appended, not replaced. Example: a builder with
             * start 10 and one resource, merged with a message holding start 20, end 30 and two
             * resources, ends with start 20, end 30 and three resources.
             */
            @Override
            public Builder mergeFrom(Config other) {
                // The default instance has nothing set, so merging it would change nothing; the
                // identity check skips the work.
                if (other == Config.getDefaultInstance()) {
                    return this;
                }
                if (other.hasConfigversion()) {
                    setConfigversion(other.getConfigversion());
                }
                if (other.hasStart()) {
                    setStart(other.getStart());
                }
                if (other.hasEnd()) {
                    setEnd(other.getEnd());
                }
                if (other.hasShow()) {
                    setShow(other.getShow());
                }
                if (!other.resources_.isEmpty()) {
                    addAllResources(other.resources_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one Config from the stream and merges it in. On a parse error, the partial
             * message from the exception is merged before the exception leaves, so the builder
             * keeps the fields read before the failure.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Config parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Config) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Marks the field present even for 0, which makes writeTo emit it.
             */
            public Builder setConfigversion(int value) {
                this.bitField0_ |= 1;
                this.configversion_ = value;
                return this;
            }

            public Builder setStart(int value) {
                this.bitField0_ |= 2;
                this.start_ = value;
                return this;
            }

            public Builder setEnd(int value) {
                this.bitField0_ |= 4;
                this.end_ = value;
                return this;
            }

            public Builder setShow(int value) {
                this.bitField0_ |= 8;
                this.show_ = value;
                return this;
            }

            /**
             * The instanceof test separates the shared empty list from an ArrayList this builder
             * already owns, so the copy happens at most once and later adds go straight in.
             */
            private void ensureResourcesIsMutable() {
                if (!(this.resources_ instanceof ArrayList)) {
                    this.resources_ = new ArrayList<LoadingResource>(this.resources_);
                }
            }

            /**
             * The given builder is built right away, so later changes to it do not affect the
             * entry added here.
             */
            public Builder addResources(LoadingResource.Builder builderForValue) {
                ensureResourcesIsMutable();
                this.resources_.add(builderForValue.build());
                return this;
            }

            /**
             * Appends the values in iteration order after any existing entries.
             */
            public Builder addAllResources(Iterable<? extends LoadingResource> values) {
                ensureResourcesIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.resources_);
                return this;
            }
        }
    }

    /** One splash file: where to fetch it, its md5, and whether it is the page shown. */
    public static final class LoadingResource extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one resource. Config's stream constructor calls it for each tag-42 entry, and
         * Builder.mergeFrom(CodedInputStream) uses it too.
         */
        public static final Parser<LoadingResource> PARSER = new AbstractParser<LoadingResource>() {
            @Override
            public LoadingResource parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new LoadingResource(input, extensionRegistry);
            }
        };
        /**
         * Shared resource with empty uri and md5 and ismain false, used as the empty value and in
         * the identity check of Builder.mergeFrom.
         */
        private static final LoadingResource defaultInstance;

        static {
            defaultInstance = new LoadingResource(true);
            defaultInstance.initFields();
        }

        /**
         * Presence mask: bit 1 uri, 2 md5, 4 ismain. An ismain of false sent on the wire still
         * sets bit 4, so hasIsmain separates it from an entry that never carried the field.
         */
        private int bitField0_;
        private String uri_;
        private String md5_;
        private boolean ismain_;
        private int memoizedSerializedSize = -1;

        private LoadingResource(Builder builder) {
            super(builder);
        }

        private LoadingResource(boolean noInit) {
        }

        /**
         * Tags are 10 (field 1, string), 18 (field 2, string) and 24 (field 3, varint read as a
         * bool). No field is repeated, so no list needs freezing in finally. When called through
         * readMessage, readTag returns 0 at the end of this entry's length.
         */
        private LoadingResource(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            this.bitField0_ |= 1;
                            // readString decodes the length-prefixed bytes as UTF-8; a repeated
                            // tag 10 keeps the last value.
                            this.uri_ = input.readString();
                            break;
                        }
                        case 18: {
                            this.bitField0_ |= 2;
                            this.md5_ = input.readString();
                            break;
                        }
                        case 24: {
                            this.bitField0_ |= 4;
                            // Any nonzero varint reads as true.
                            this.ismain_ = input.readBool();
                            break;
                        }
                        default:
                            // Unknown fields are skipped and lost when the message is written
                            // again; false from skipField means an end-group tag and ends the
                            // loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Hands the partly read resource to the caller. When nested, the exception travels
                // out through Config's stream constructor, which attaches the partial Config in
                // its place.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * Empty strings rather than null, so getUri and getMd5 return "" for an entry that never
         * carried them.
         */
        private void initFields() {
            this.uri_ = "";
            this.md5_ = "";
            this.ismain_ = false;
        }

        public static LoadingResource getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public LoadingResource getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<LoadingResource> getParserForType() {
            return PARSER;
        }

        /**
         * Tells a uri sent as an empty string apart from one never sent; getUri returns "" in both
         * cases.
         */
        public boolean hasUri() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getUri() {
            return this.uri_;
        }

        public boolean hasMd5() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getMd5() {
            return this.md5_;
        }

        public boolean hasIsmain() {
            return (this.bitField0_ & 4) == 4;
        }

        public boolean getIsmain() {
            return this.ismain_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * The size is computed and cached first. Present fields go out in number order, with
         * ismain as a one-byte varint of 0 or 1.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.uri_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(2, this.md5_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeBool(3, this.ismain_);
            }
        }

        /**
         * Example: a 30-character ASCII uri costs 1 tag byte, 1 length byte and 30 bytes, 32 in
         * all. A 32-character md5 costs 34 and ismain costs 2, so a fully set resource is 68
         * bytes. Lengths count UTF-8 bytes: a character outside ASCII adds two to four bytes, and
         * a string of 128 bytes or more needs a two-byte length.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.uri_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.md5_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeBoolSize(3, this.ismain_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Copies the prototype's set fields into a fresh builder; fields unset in the prototype
         * stay unset.
         */
        public static Builder newBuilder(LoadingResource prototype) {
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
         * Builder with its own presence bits; its strings start empty, matching the message
         * defaults.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<LoadingResource, Builder> {
            private int bitField0_;
            private String uri_ = "";
            private String md5_ = "";
            private boolean ismain_ = false;

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public LoadingResource getDefaultInstanceForType() {
                return LoadingResource.getDefaultInstance();
            }

            @Override
            public LoadingResource build() {
                LoadingResource result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Strings are immutable, so plain assignment is enough and the result shares no
             * mutable state with the builder.
             */
            public LoadingResource buildPartial() {
                LoadingResource result = new LoadingResource(this);
                result.uri_ = this.uri_;
                result.md5_ = this.md5_;
                result.ismain_ = this.ismain_;
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * Copies only the fields other has set. Example: merging an entry with only md5 set
             * replaces md5 and leaves uri and ismain as they were.
             */
            @Override
            public Builder mergeFrom(LoadingResource other) {
                if (other == LoadingResource.getDefaultInstance()) {
                    return this;
                }
                if (other.hasUri()) {
                    setUri(other.getUri());
                }
                if (other.hasMd5()) {
                    setMd5(other.getMd5());
                }
                if (other.hasIsmain()) {
                    setIsmain(other.getIsmain());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one resource and merges it. On failure the partial result is merged first,
             * then the exception is rethrown.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                LoadingResource parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (LoadingResource) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * A null value is rejected before the bit is set, so a failed call leaves the builder
             * unchanged.
             */
            public Builder setUri(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.uri_ = value;
                return this;
            }

            public Builder setMd5(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.md5_ = value;
                return this;
            }

            /**
             * Marks the field even for false, so writeTo then emits it.
             */
            public Builder setIsmain(boolean value) {
                this.bitField0_ |= 4;
                this.ismain_ = value;
                return this;
            }
        }
    }

    /** The ad/game rows of the discovery and me tabs, and the "more" link. */
    public static final class AdConfigs extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one AdConfigs through the stream constructor; both static parseFrom methods use
         * it.
         */
        public static final Parser<AdConfigs> PARSER = new AbstractParser<AdConfigs>() {
            @Override
            public AdConfigs parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new AdConfigs(input, extensionRegistry);
            }
        };
        /**
         * Shared empty instance: no rows, an empty moreurl and no fields marked present.
         */
        private static final AdConfigs defaultInstance;

        static {
            defaultInstance = new AdConfigs(true);
            defaultInstance.initFields();
        }

        /**
         * Presence mask: bit 1 configversion, bit 2 moreurl. The rows field is repeated and has no
         * bit.
         */
        private int bitField0_;
        private int configversion_;
        private List<CategoryTag> adconfigs_;
        private String moreurl_;
        private int memoizedSerializedSize = -1;

        private AdConfigs(Builder builder) {
            super(builder);
        }

        private AdConfigs(boolean noInit) {
        }

        /**
         * Tags are 8 (field 1, varint), 18 (field 2, one CategoryTag per occurrence) and 26 (field
         * 3, string). Rows keep their wire order even when the moreurl field comes between them.
         */
        private AdConfigs(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 records that adconfigs_ now points at a list owned by this parse rather than
            // at the shared empty list.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            this.bitField0_ |= 1;
                            // A repeated tag 8 keeps the last value read.
                            this.configversion_ = input.readInt32();
                            break;
                        }
                        case 18: {
                            if ((mutableBits & 1) != 1) {
                                this.adconfigs_ = new ArrayList<CategoryTag>();
                                mutableBits |= 1;
                            }
                            // Each row is read within its own length prefix by CategoryTag's
                            // parser and appended in order.
                            this.adconfigs_.add(input.readMessage(CategoryTag.PARSER, extensionRegistry));
                            break;
                        }
                        case 26: {
                            this.bitField0_ |= 2;
                            // If moreurl appears twice, the last one wins.
                            this.moreurl_ = input.readString();
                            break;
                        }
                        default:
                            // Unknown fields are dropped; false from skipField, which means an
                            // end-group tag, ends the loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the partial message lets a builder keep the rows read before the
                // error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the rows on both success and failure. When no row was read, the shared
                // empty list stays, and it is already unmodifiable.
                if ((mutableBits & 1) == 1) {
                    this.adconfigs_ = Collections.unmodifiableList(this.adconfigs_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Defaults for absent fields: version 0, no rows and an empty moreurl.
         */
        private void initFields() {
            this.configversion_ = 0;
            this.adconfigs_ = Collections.emptyList();
            this.moreurl_ = "";
        }

        public static AdConfigs getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public AdConfigs getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<AdConfigs> getParserForType() {
            return PARSER;
        }

        public boolean hasConfigversion() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getConfigversion() {
            return this.configversion_;
        }

        public int getAdconfigsCount() {
            return this.adconfigs_.size();
        }

        /**
         * Valid indexes are 0 to getAdconfigsCount() - 1; others throw IndexOutOfBoundsException.
         */
        public CategoryTag getAdconfigs(int index) {
            return this.adconfigs_.get(index);
        }

        /**
         * Separates a moreurl sent empty from one not sent; getMoreurl gives "" for both.
         */
        public boolean hasMoreurl() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getMoreurl() {
            return this.moreurl_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Written in number order: version, then every row, then moreurl. A parsed message whose
         * moreurl came before its rows is written back with the rows first; the parser reads
         * either order into the same fields.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.configversion_);
            }
            for (int i = 0; i < this.adconfigs_.size(); i++) {
                output.writeMessage(2, this.adconfigs_.get(i));
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(3, this.moreurl_);
            }
        }

        /**
         * Example: version 1 and two rows whose own sizes are 20 and 40 bytes, with no moreurl.
         * The version takes 2 bytes, and each row adds 1 tag byte and 1 length byte to its size,
         * giving 22 and 42, for a total of 66. The result is cached after the first call.
         */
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
            for (int i = 0; i < this.adconfigs_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.adconfigs_.get(i));
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeStringSize(3, this.moreurl_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a whole AdConfigs from the bytes. Malformed input throws
         * InvalidProtocolBufferException, and empty input yields a message with no rows and
         * nothing set.
         */
        public static AdConfigs parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static AdConfigs parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Fresh builder merged with the prototype; it owns its copy of the rows list.
         */
        public static Builder newBuilder(AdConfigs prototype) {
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
         * Mutable AdConfigs with its own presence bits and row list; build snapshots them.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<AdConfigs, Builder> {
            private int bitField0_;
            private int configversion_ = 0;
            private List<CategoryTag> adconfigs_ = Collections.emptyList();
            private String moreurl_ = "";

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public AdConfigs getDefaultInstanceForType() {
                return AdConfigs.getDefaultInstance();
            }

            @Override
            public AdConfigs build() {
                AdConfigs result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * The rows are copied into a new unmodifiable list, so rows added to the builder
             * afterwards stay out of this result. The CategoryTag objects themselves are shared;
             * no method changes a built CategoryTag.
             */
            public AdConfigs buildPartial() {
                AdConfigs result = new AdConfigs(this);
                result.configversion_ = this.configversion_;
                result.adconfigs_ = Collections.unmodifiableList(new ArrayList<CategoryTag>(this.adconfigs_));
                result.moreurl_ = this.moreurl_;
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * Version and moreurl are replaced only when set in other; rows are appended. Example:
             * a builder with 2 rows merged with a message of 3 rows holds 5, so toBuilder followed
             * by a merge adds rows rather than replacing them.
             */
            @Override
            public Builder mergeFrom(AdConfigs other) {
                // Skips the work for the shared empty instance, which has nothing to merge.
                if (other == AdConfigs.getDefaultInstance()) {
                    return this;
                }
                if (other.hasConfigversion()) {
                    setConfigversion(other.getConfigversion());
                }
                if (!other.adconfigs_.isEmpty()) {
                    addAllAdconfigs(other.adconfigs_);
                }
                if (other.hasMoreurl()) {
                    setMoreurl(other.getMoreurl());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one AdConfigs and merges it. On a parse error, the rows and fields read so
             * far are merged before the exception is rethrown.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                AdConfigs parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (AdConfigs) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder setConfigversion(int value) {
                this.bitField0_ |= 1;
                this.configversion_ = value;
                return this;
            }

            /**
             * Copies the shared empty list into an ArrayList on first use; after that the
             * instanceof test passes and no copy is made.
             */
            private void ensureAdconfigsIsMutable() {
                if (!(this.adconfigs_ instanceof ArrayList)) {
                    this.adconfigs_ = new ArrayList<CategoryTag>(this.adconfigs_);
                }
            }

            /**
             * Builds the row now, so later edits to builderForValue do not change the added row.
             */
            public Builder addAdconfigs(CategoryTag.Builder builderForValue) {
                ensureAdconfigsIsMutable();
                this.adconfigs_.add(builderForValue.build());
                return this;
            }

            /**
             * Appends all values, in iteration order, after the existing rows.
             */
            public Builder addAllAdconfigs(Iterable<? extends CategoryTag> values) {
                ensureAdconfigsIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.adconfigs_);
                return this;
            }

            /**
             * Null is refused with NullPointerException before any state changes. An empty string
             * is accepted and marks the field present.
             */
            public Builder setMoreurl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.moreurl_ = value;
                return this;
            }
        }
    }

    /** One ad/game row: title, side text, link and icon URL. */
    public static final class CategoryTag extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one row; AdConfigs' stream constructor calls it for each tag-18 entry.
         */
        public static final Parser<CategoryTag> PARSER = new AbstractParser<CategoryTag>() {
            @Override
            public CategoryTag parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new CategoryTag(input, extensionRegistry);
            }
        };
        /**
         * Shared row with four empty strings and nothing marked present.
         */
        private static final CategoryTag defaultInstance;

        static {
            defaultInstance = new CategoryTag(true);
            defaultInstance.initFields();
        }

        /**
         * Presence mask: bit 1 itemname, 2 iteminfo, 4 itemurl, 8 itemico.
         */
        private int bitField0_;
        private String itemname_;
        private String iteminfo_;
        private String itemurl_;
        private String itemico_;
        private int memoizedSerializedSize = -1;

        private CategoryTag(Builder builder) {
            super(builder);
        }

        private CategoryTag(boolean noInit) {
        }

        /**
         * Tags 10, 18, 26 and 34 are fields 1 to 4, each of wire type 2, a length-delimited
         * string; for example 34 is 4 << 3 | 2. Reading stops at tag 0, which readMessage produces
         * at the end of this row's length, and a repeated tag keeps its last value.
         */
        private CategoryTag(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            this.bitField0_ |= 1;
                            this.itemname_ = input.readString();
                            break;
                        }
                        case 18: {
                            this.bitField0_ |= 2;
                            this.iteminfo_ = input.readString();
                            break;
                        }
                        case 26: {
                            this.bitField0_ |= 4;
                            this.itemurl_ = input.readString();
                            break;
                        }
                        case 34: {
                            this.bitField0_ |= 8;
                            this.itemico_ = input.readString();
                            break;
                        }
                        default:
                            // Unknown fields are skipped and not kept; false from skipField ends
                            // the loop on an end-group tag.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial row goes up with the exception; AdConfigs' constructor then replaces
                // it with the partial AdConfigs.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * Empty strings for absent fields, so each getter returns "" rather than null.
         */
        private void initFields() {
            this.itemname_ = "";
            this.iteminfo_ = "";
            this.itemurl_ = "";
            this.itemico_ = "";
        }

        public static CategoryTag getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public CategoryTag getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<CategoryTag> getParserForType() {
            return PARSER;
        }

        public boolean hasItemname() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getItemname() {
            return this.itemname_;
        }

        public boolean hasIteminfo() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getIteminfo() {
            return this.iteminfo_;
        }

        public boolean hasItemurl() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getItemurl() {
            return this.itemurl_;
        }

        public boolean hasItemico() {
            return (this.bitField0_ & 8) == 8;
        }

        public String getItemico() {
            return this.itemico_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Writes the present strings in number order after caching the size.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.itemname_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(2, this.iteminfo_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeString(3, this.itemurl_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeString(4, this.itemico_);
            }
        }

        /**
         * Each present string costs 1 tag byte, its length as a varint and its UTF-8 bytes.
         * Example: an itemname of 4 ASCII characters and an itemurl of 100 give 6 + 102 = 108. An
         * itemurl of 200 bytes would need a 2-byte length and cost 203.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.itemname_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.iteminfo_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeStringSize(3, this.itemurl_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeStringSize(4, this.itemico_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(CategoryTag prototype) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<CategoryTag, Builder> {
            private int bitField0_;
            private String itemname_ = "";
            private String iteminfo_ = "";
            private String itemurl_ = "";
            private String itemico_ = "";

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public CategoryTag getDefaultInstanceForType() {
                return CategoryTag.getDefaultInstance();
            }

            @Override
            public CategoryTag build() {
                CategoryTag result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Plain assignment of the four strings and the mask; nothing mutable is shared with
             * the builder.
             */
            public CategoryTag buildPartial() {
                CategoryTag result = new CategoryTag(this);
                result.itemname_ = this.itemname_;
                result.iteminfo_ = this.iteminfo_;
                result.itemurl_ = this.itemurl_;
                result.itemico_ = this.itemico_;
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * Copies only the fields set in other. Example: merging a row with only itemurl set
             * replaces the link and keeps the name, text and icon already in the builder.
             */
            @Override
            public Builder mergeFrom(CategoryTag other) {
                if (other == CategoryTag.getDefaultInstance()) {
                    return this;
                }
                if (other.hasItemname()) {
                    setItemname(other.getItemname());
                }
                if (other.hasIteminfo()) {
                    setIteminfo(other.getIteminfo());
                }
                if (other.hasItemurl()) {
                    setItemurl(other.getItemurl());
                }
                if (other.hasItemico()) {
                    setItemico(other.getItemico());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one row and merges it; if parsing fails, the partial row is merged first.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                CategoryTag parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CategoryTag) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Each setter refuses null and marks its field present, even for an empty string.
             */
            public Builder setItemname(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.itemname_ = value;
                return this;
            }

            public Builder setIteminfo(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.iteminfo_ = value;
                return this;
            }

            public Builder setItemurl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.itemurl_ = value;
                return this;
            }

            public Builder setItemico(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 8;
                this.itemico_ = value;
                return this;
            }
        }
    }

    /** The book category tree (one tab per category). */
    public static final class ConfigSet extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads a whole category tree; both static parseFrom methods come here.
         */
        public static final Parser<ConfigSet> PARSER = new AbstractParser<ConfigSet>() {
            @Override
            public ConfigSet parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ConfigSet(input, extensionRegistry);
            }
        };
        /**
         * Shared instance with no categories and no version.
         */
        private static final ConfigSet defaultInstance;

        static {
            defaultInstance = new ConfigSet(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks configversion as present; the category list has no bit.
         */
        private int bitField0_;
        private int configversion_;
        private List<Category> categoryconfigs_;
        private int memoizedSerializedSize = -1;

        private ConfigSet(Builder builder) {
            super(builder);
        }

        private ConfigSet(boolean noInit) {
        }

        /**
         * Tags are 8 (field 1, varint) and 18 (field 2, one Category per occurrence). Reading a
         * Category parses its groups and their tags in turn, so the whole tree is built during
         * this one loop, with each level bounded by its length prefix.
         */
        private ConfigSet(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 means categoryconfigs_ has been swapped to a list owned by this parse.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8: {
                            this.bitField0_ |= 1;
                            this.configversion_ = input.readInt32();
                            break;
                        }
                        case 18: {
                            if ((mutableBits & 1) != 1) {
                                this.categoryconfigs_ = new ArrayList<Category>();
                                mutableBits |= 1;
                            }
                            // Categories are appended in wire order, which is the order
                            // getCategoryconfigs returns them in.
                            this.categoryconfigs_.add(input.readMessage(Category.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            // Unknown fields are dropped here as at every level of the tree; an
                            // end-group tag ends the loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // An error anywhere in the tree arrives here last, so the exception ends up
                // carrying this partial ConfigSet with the categories completed before the
                // failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the list whether parsing succeeded or not.
                if ((mutableBits & 1) == 1) {
                    this.categoryconfigs_ = Collections.unmodifiableList(this.categoryconfigs_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Defaults: version 0 and the shared empty list.
         */
        private void initFields() {
            this.configversion_ = 0;
            this.categoryconfigs_ = Collections.emptyList();
        }

        public static ConfigSet getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ConfigSet getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<ConfigSet> getParserForType() {
            return PARSER;
        }

        public boolean hasConfigversion() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getConfigversion() {
            return this.configversion_;
        }

        public int getCategoryconfigsCount() {
            return this.categoryconfigs_.size();
        }

        /**
         * The index must be below getCategoryconfigsCount(); others throw
         * IndexOutOfBoundsException.
         */
        public Category getCategoryconfigs(int index) {
            return this.categoryconfigs_.get(index);
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Each category is written with a length prefix taken from its cached size. The
         * getSerializedSize call first computes sizes down the tree, through groups to tags, so no
         * level is sized twice.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.configversion_);
            }
            for (int i = 0; i < this.categoryconfigs_.size(); i++) {
                output.writeMessage(2, this.categoryconfigs_.get(i));
            }
        }

        /**
         * Example: version 2 and one category of 30 bytes. The version costs 2 and the category
         * costs 1 tag byte + 1 length byte + 30, so 34 in all. A category of 128 bytes or more
         * needs a 2-byte length.
         */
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
            for (int i = 0; i < this.categoryconfigs_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.categoryconfigs_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a full tree from the bytes. Malformed input throws
         * InvalidProtocolBufferException, and empty input gives a set with no categories.
         */
        public static ConfigSet parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigSet parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Fresh builder merged with the prototype, owning its own copy of the category list.
         */
        public static Builder newBuilder(ConfigSet prototype) {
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
         * Mutable ConfigSet; the category list is copied on the first change and snapshotted by
         * buildPartial.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<ConfigSet, Builder> {
            private int bitField0_;
            private int configversion_ = 0;
            private List<Category> categoryconfigs_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public ConfigSet getDefaultInstanceForType() {
                return ConfigSet.getDefaultInstance();
            }

            @Override
            public ConfigSet build() {
                ConfigSet result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the list shallowly into an unmodifiable wrapper: the result and the builder
             * share Category objects but not the list.
             */
            public ConfigSet buildPartial() {
                ConfigSet result = new ConfigSet(this);
                result.configversion_ = this.configversion_;
                result.categoryconfigs_ = Collections.unmodifiableList(new ArrayList<Category>(this.categoryconfigs_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * The version is replaced when other has it. Categories are appended with no matching
             * by name, so merging two sets that both hold a category named X leaves two entries
             * for X.
             */
            @Override
            public Builder mergeFrom(ConfigSet other) {
                if (other == ConfigSet.getDefaultInstance()) {
                    return this;
                }
                if (other.hasConfigversion()) {
                    setConfigversion(other.getConfigversion());
                }
                if (!other.categoryconfigs_.isEmpty()) {
                    addAllCategoryconfigs(other.categoryconfigs_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a ConfigSet and merges it; if parsing fails, whatever was read is merged
             * before the rethrow.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ConfigSet parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ConfigSet) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder setConfigversion(int value) {
                this.bitField0_ |= 1;
                this.configversion_ = value;
                return this;
            }

            /**
             * Swaps the shared empty list for an ArrayList on the first change, and only once.
             */
            private void ensureCategoryconfigsIsMutable() {
                if (!(this.categoryconfigs_ instanceof ArrayList)) {
                    this.categoryconfigs_ = new ArrayList<Category>(this.categoryconfigs_);
                }
            }

            /**
             * Builds the category immediately, so later edits to builderForValue are not seen.
             */
            public Builder addCategoryconfigs(Category.Builder builderForValue) {
                ensureCategoryconfigsIsMutable();
                this.categoryconfigs_.add(builderForValue.build());
                return this;
            }

            public Builder addAllCategoryconfigs(Iterable<? extends Category> values) {
                ensureCategoryconfigsIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.categoryconfigs_);
                return this;
            }
        }
    }

    /** A top category (a tab) and its groups. */
    public static final class Category extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one top category; ConfigSet's stream constructor calls it for each tag-18 entry.
         */
        public static final Parser<Category> PARSER = new AbstractParser<Category>() {
            @Override
            public Category parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Category(input, extensionRegistry);
            }
        };
        /**
         * Shared category with an empty name and no groups.
         */
        private static final Category defaultInstance;

        static {
            defaultInstance = new Category(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks the name as present; groups have no bit.
         */
        private int bitField0_;
        private String name_;
        private List<Category2> secondcategory_;
        private int memoizedSerializedSize = -1;

        private Category(Builder builder) {
            super(builder);
        }

        private Category(boolean noInit) {
        }

        /**
         * Tags are 10 (field 1, the name string) and 18 (field 2, one Category2 per occurrence).
         * Groups keep wire order. The loop ends at tag 0, which readMessage yields at the end of
         * this category's length.
         */
        private Category(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
                        case 10: {
                            this.bitField0_ |= 1;
                            this.name_ = input.readString();
                            break;
                        }
                        case 18: {
                            // Replaces the shared empty list with one owned by this parse on the
                            // first group only.
                            if ((mutableBits & 1) != 1) {
                                this.secondcategory_ = new ArrayList<Category2>();
                                mutableBits |= 1;
                            }
                            // Each group is parsed by Category2's parser inside its own length
                            // prefix, which in turn parses its tags.
                            this.secondcategory_.add(input.readMessage(Category2.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            // Unknown fields are skipped and dropped; an end-group tag ends the
                            // loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial category rides on the exception until ConfigSet's constructor
                // replaces it with the partial set.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the groups on success and failure alike.
                if ((mutableBits & 1) == 1) {
                    this.secondcategory_ = Collections.unmodifiableList(this.secondcategory_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Defaults: an empty name and the shared empty list.
         */
        private void initFields() {
            this.name_ = "";
            this.secondcategory_ = Collections.emptyList();
        }

        public static Category getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Category getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Category> getParserForType() {
            return PARSER;
        }

        /**
         * Separates a name sent empty from one never sent; getName returns "" for both.
         */
        public boolean hasName() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getName() {
            return this.name_;
        }

        /**
         * Returns the message's own list, which is either unmodifiable or the shared empty list,
         * so calling add on it throws UnsupportedOperationException instead of changing the
         * message.
         */
        public List<Category2> getSecondcategoryList() {
            return this.secondcategory_;
        }

        public int getSecondcategoryCount() {
            return this.secondcategory_.size();
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Writes the name first, then each group with its cached length.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.name_);
            }
            for (int i = 0; i < this.secondcategory_.size(); i++) {
                output.writeMessage(2, this.secondcategory_.get(i));
            }
        }

        /**
         * Example: a name of 6 ASCII bytes and two groups of 10 bytes each. The name costs 1 + 1 +
         * 6 = 8 and each group 12, for 32 in all.
         */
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
            for (int i = 0; i < this.secondcategory_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.secondcategory_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(Category prototype) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<Category, Builder> {
            private int bitField0_;
            private String name_ = "";
            private List<Category2> secondcategory_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Category getDefaultInstanceForType() {
                return Category.getDefaultInstance();
            }

            @Override
            public Category build() {
                Category result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the groups into a new unmodifiable list; the Category2 objects are shared
             * with the builder, the list is not.
             */
            public Category buildPartial() {
                Category result = new Category(this);
                result.name_ = this.name_;
                result.secondcategory_ = Collections.unmodifiableList(new ArrayList<Category2>(this.secondcategory_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * The name is replaced when other has it; groups are appended. Example: a builder with
             * groups A and B, merged with a category holding C, ends with A, B, C.
             */
            @Override
            public Builder mergeFrom(Category other) {
                if (other == Category.getDefaultInstance()) {
                    return this;
                }
                if (other.hasName()) {
                    setName(other.getName());
                }
                if (!other.secondcategory_.isEmpty()) {
                    addAllSecondcategory(other.secondcategory_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one category and merges it; on failure the part already read is merged before
             * the rethrow.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Category parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Category) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Refuses null; an empty name is stored and counts as present.
             */
            public Builder setName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.name_ = value;
                return this;
            }

            /**
             * Copies the shared empty list into an ArrayList once, on the first add.
             */
            private void ensureSecondcategoryIsMutable() {
                if (!(this.secondcategory_ instanceof ArrayList)) {
                    this.secondcategory_ = new ArrayList<Category2>(this.secondcategory_);
                }
            }

            /**
             * Builds the group now, so later edits to builderForValue do not reach it.
             */
            public Builder addSecondcategory(Category2.Builder builderForValue) {
                ensureSecondcategoryIsMutable();
                this.secondcategory_.add(builderForValue.build());
                return this;
            }

            /**
             * Appends the groups in iteration order after the existing ones.
             */
            public Builder addAllSecondcategory(Iterable<? extends Category2> values) {
                ensureSecondcategoryIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.secondcategory_);
                return this;
            }
        }
    }

    /** A group of a category: its title and its tags. */
    public static final class Category2 extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one group; Category's stream constructor calls it for each tag-18 entry.
         */
        public static final Parser<Category2> PARSER = new AbstractParser<Category2>() {
            @Override
            public Category2 parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Category2(input, extensionRegistry);
            }
        };
        /**
         * Shared group with an empty title and no tags.
         */
        private static final Category2 defaultInstance;

        static {
            defaultInstance = new Category2(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks the group title as present.
         */
        private int bitField0_;
        private String name_;
        private List<BookListItemInfo> categoryitems_;
        private int memoizedSerializedSize = -1;

        private Category2(Builder builder) {
            super(builder);
        }

        private Category2(boolean noInit) {
        }

        /**
         * Tags are 10 (field 1, the group title) and 18 (field 2, one BookListItemInfo per
         * occurrence), read until tag 0 at the end of this group's length.
         */
        private Category2(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 means categoryitems_ now points at a list owned by this parse.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            this.bitField0_ |= 1;
                            this.name_ = input.readString();
                            break;
                        }
                        case 18: {
                            if ((mutableBits & 1) != 1) {
                                this.categoryitems_ = new ArrayList<BookListItemInfo>();
                                mutableBits |= 1;
                            }
                            // Tags are appended in wire order; each is parsed within its own
                            // length prefix.
                            this.categoryitems_.add(input.readMessage(BookListItemInfo.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            // Unknown fields are skipped and dropped; an end-group tag ends the
                            // loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial group rides on the exception until an enclosing constructor replaces
                // it.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the tag list on success and failure alike.
                if ((mutableBits & 1) == 1) {
                    this.categoryitems_ = Collections.unmodifiableList(this.categoryitems_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Defaults: an empty title and the shared empty list.
         */
        private void initFields() {
            this.name_ = "";
            this.categoryitems_ = Collections.emptyList();
        }

        public static Category2 getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Category2 getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Category2> getParserForType() {
            return PARSER;
        }

        public boolean hasName() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getName() {
            return this.name_;
        }

        /**
         * The returned list rejects changes: it is either wrapped as unmodifiable or the shared
         * empty list.
         */
        public List<BookListItemInfo> getCategoryitemsList() {
            return this.categoryitems_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Writes the title, then each tag with its cached length.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.name_);
            }
            for (int i = 0; i < this.categoryitems_.size(); i++) {
                output.writeMessage(2, this.categoryitems_.get(i));
            }
        }

        /**
         * Example: a 2-byte title and two tags whose names are 3 ASCII bytes each. The title costs
         * 1 + 1 + 2 = 4. Each tag message is 5 bytes (1 tag, 1 length, 3), wrapped here as 1 + 1 +
         * 5 = 7. The total is 4 + 14 = 18.
         */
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
            for (int i = 0; i < this.categoryitems_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.categoryitems_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(Category2 prototype) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<Category2, Builder> {
            private int bitField0_;
            private String name_ = "";
            private List<BookListItemInfo> categoryitems_ = Collections.emptyList();

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Category2 getDefaultInstanceForType() {
                return Category2.getDefaultInstance();
            }

            @Override
            public Category2 build() {
                Category2 result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the tags into a new unmodifiable list, so tags added to the builder later
             * stay out of this result.
             */
            public Category2 buildPartial() {
                Category2 result = new Category2(this);
                result.name_ = this.name_;
                result.categoryitems_ = Collections.unmodifiableList(new ArrayList<BookListItemInfo>(this.categoryitems_));
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * The title is replaced when other has it; tags are appended after the existing ones.
             */
            @Override
            public Builder mergeFrom(Category2 other) {
                if (other == Category2.getDefaultInstance()) {
                    return this;
                }
                if (other.hasName()) {
                    setName(other.getName());
                }
                if (!other.categoryitems_.isEmpty()) {
                    addAllCategoryitems(other.categoryitems_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one group and merges it; on failure the part already read is merged before
             * the rethrow.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Category2 parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Category2) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Refuses null; an empty title is stored and counts as present.
             */
            public Builder setName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.name_ = value;
                return this;
            }

            private void ensureCategoryitemsIsMutable() {
                if (!(this.categoryitems_ instanceof ArrayList)) {
                    this.categoryitems_ = new ArrayList<BookListItemInfo>(this.categoryitems_);
                }
            }

            /**
             * Builds the tag now, so later edits to builderForValue do not reach it.
             */
            public Builder addCategoryitems(BookListItemInfo.Builder builderForValue) {
                ensureCategoryitemsIsMutable();
                this.categoryitems_.add(builderForValue.build());
                return this;
            }

            /**
             * Appends the tags in iteration order after the existing ones.
             */
            public Builder addAllCategoryitems(Iterable<? extends BookListItemInfo> values) {
                ensureCategoryitemsIsMutable();
                AbstractMessageLite.Builder.addAll(values, this.categoryitems_);
                return this;
            }
        }
    }

    /** A tag of a group; its name is the query of the tag's book list. */
    public static final class BookListItemInfo extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Reads one tag; Category2's stream constructor calls it for each tag-18 entry.
         */
        public static final Parser<BookListItemInfo> PARSER = new AbstractParser<BookListItemInfo>() {
            @Override
            public BookListItemInfo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new BookListItemInfo(input, extensionRegistry);
            }
        };
        /**
         * Shared tag with an empty name and nothing marked present.
         */
        private static final BookListItemInfo defaultInstance;

        static {
            defaultInstance = new BookListItemInfo(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks itemname as present.
         */
        private int bitField0_;
        private String itemname_;
        private int memoizedSerializedSize = -1;

        private BookListItemInfo(Builder builder) {
            super(builder);
        }

        private BookListItemInfo(boolean noInit) {
        }

        /**
         * Only tag 10 (field 1, string) is known; any other field is skipped and dropped, and tag
         * 0 at the end of this entry's length stops the loop.
         */
        private BookListItemInfo(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            this.bitField0_ |= 1;
                            // If tag 10 appears more than once, the last name wins.
                            this.itemname_ = input.readString();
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
                // The partial tag rides on the exception until an enclosing constructor replaces
                // it.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * An empty name for an absent field, so getItemname returns "" rather than null.
         */
        private void initFields() {
            this.itemname_ = "";
        }

        public static BookListItemInfo getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public BookListItemInfo getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<BookListItemInfo> getParserForType() {
            return PARSER;
        }

        public boolean hasItemname() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getItemname() {
            return this.itemname_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Writes the name only when its bit is set, after caching the size.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.itemname_);
            }
        }

        /**
         * Example: a 3-byte ASCII name costs 1 tag byte, 1 length byte and 3 bytes, 5 in all. With
         * the bit unset the size is 0, so an empty BookListItemInfo writes no bytes.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.itemname_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(BookListItemInfo prototype) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<BookListItemInfo, Builder> {
            private int bitField0_;
            private String itemname_ = "";

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public BookListItemInfo getDefaultInstanceForType() {
                return BookListItemInfo.getDefaultInstance();
            }

            @Override
            public BookListItemInfo build() {
                BookListItemInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Plain assignment of the name and the mask; nothing mutable is shared with the
             * builder.
             */
            public BookListItemInfo buildPartial() {
                BookListItemInfo result = new BookListItemInfo(this);
                result.itemname_ = this.itemname_;
                result.bitField0_ = this.bitField0_;
                return result;
            }

            /**
             * Replaces the name only when other has it set; the shared empty instance is skipped
             * outright.
             */
            @Override
            public Builder mergeFrom(BookListItemInfo other) {
                if (other == BookListItemInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.hasItemname()) {
                    setItemname(other.getItemname());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one tag and merges it; on failure the part already read is merged before the
             * rethrow.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                BookListItemInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (BookListItemInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Refuses null before touching the builder; an empty name is stored and counts as
             * present.
             */
            public Builder setItemname(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.itemname_ = value;
                return this;
            }
        }
    }
}
