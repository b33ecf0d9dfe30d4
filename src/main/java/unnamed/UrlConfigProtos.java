/*
 * Defines two immutable protobuf lite messages: ConfigSet2, a version number with a list of Link
 * entries, and Link, a name and a URL string, each with a builder to assemble it. Bytes come in
 * through parseFrom, which runs PARSER; its parsing constructor reads tags until the input ends
 * and fills the fields. They go out through writeTo, which relies on the cached getSerializedSize.
 * Builders collect values, buildPartial copies them into a new message, and mergeFrom combines a
 * message or a stream into a builder. A bitField0_ mask records which optional fields are set, so
 * has* can tell an unset field from one holding its default.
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
 * The URL template set of the "UrlConfig" action, also kept on disk as uc.config: each
 * {@link Link} names a key of AppConfig's defaultUrls and the template that replaces it.
 * Protobuf-java 2.6.1 lite messages, written by hand.
 *
 * <pre>
 * message ConfigSet2 {
 *     optional int32 configversion = 1;
 *     repeated Link urlconfigs = 2;
 * }
 * message Link {
 *     optional string name = 1;
 *     optional string url = 2;
 * }
 * </pre>
 */
public final class UrlConfigProtos {

    /**
     * Only a namespace for the two message classes, so it is never instantiated.
     */
    private UrlConfigProtos() {
    }

    /** A versioned set of URL templates. */
    public static final class ConfigSet2 extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Shared, stateless parser: each call builds a new message with the parsing constructor
         * and may throw with the partial message attached.
         */
        public static final Parser<ConfigSet2> PARSER = new AbstractParser<ConfigSet2>() {
            @Override
            public ConfigSet2 parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ConfigSet2(input, extensionRegistry);
            }
        };
        /**
         * The empty message, with no version set (it reads as 0) and no links; the builders'
         * mergeFrom recognises it by identity and skips it.
         */
        private static final ConfigSet2 defaultInstance;

        static {
            // The noInit constructor bypasses the builder path, and initFields then gives the list
            // its empty, immutable default.
            defaultInstance = new ConfigSet2(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 records that configversion came from the wire or was set on a builder;
         * hasConfigversion, writeTo and getSerializedSize all test it.
         */
        private int bitField0_;
        private int configversion_;
        private List<Link> urlconfigs_;
        /**
         * -1 means not yet computed, since any real size is 0 or more; caching works because the
         * message never changes after it is constructed.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Used by buildPartial, which fills the fields right after this returns.
         */
        private ConfigSet2(ConfigSetBuilder builder) {
            super(builder);
        }

        /**
         * Used only for the default instance; the parameter just selects this overload.
         */
        private ConfigSet2(boolean noInit) {
        }

        private ConfigSet2(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 1 marks that urlconfigs_ has been replaced by a list this constructor owns and
            // may add to.
            int mutableBits = 0;
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 with varint wire type, (1 << 3) | 0; if the field
                        // appears twice, the last value wins.
                        case 8: {
                            this.bitField0_ |= 1;
                            this.configversion_ = input.readInt32();
                            break;
                        }
                        // Tag 18 is field 2, length-delimited, (2 << 3) | 2: one embedded Link per
                        // occurrence, appended in order.
                        case 18: {
                            // The list from initFields is the immutable empty list, so the first
                            // element swaps in a fresh ArrayList.
                            if ((mutableBits & 1) != 1) {
                                this.urlconfigs_ = new ArrayList<Link>();
                                mutableBits |= 1;
                            }
                            this.urlconfigs_.add(input.readMessage(Link.PARSER, extensionRegistry));
                            break;
                        }
                        default:
                            // Unknown fields are skipped and not kept, so serializing the message
                            // again drops them; skipField returns false on an end-group tag, which
                            // stops the loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly read message travels with the exception, so the builder's mergeFrom
                // can keep what was parsed.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so even a partial message exposes an
                // unmodifiable list.
                if ((mutableBits & 1) == 1) {
                    this.urlconfigs_ = Collections.unmodifiableList(this.urlconfigs_);
                }
                // The library's last step of parsing; these messages declare no extensions, so it
                // changes nothing here.
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            this.configversion_ = 0;
            // An empty list rather than null, so getUrlconfigsList and the loops in writeTo and
            // getSerializedSize never see null.
            this.urlconfigs_ = Collections.emptyList();
        }

        public static ConfigSet2 getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ConfigSet2 getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<ConfigSet2> getParserForType() {
            return PARSER;
        }

        public boolean hasConfigversion() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getConfigversion() {
            // Returns 0 when the field was never set; hasConfigversion tells an unset field from
            // an explicit 0.
            return this.configversion_;
        }

        public List<Link> getUrlconfigsList() {
            // The returned list cannot be modified: it is the empty default, the wrapper made at
            // the end of parsing, or the one from buildPartial.
            return this.urlconfigs_;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields, so every instance is complete and build never throws
            // for missing fields.
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fills the size caches first; writeMessage puts each Link's size before its bytes and
            // reads that size from the cache.
            getSerializedSize();
            // An unset version is not written, so parsing the output gives hasConfigversion false
            // again.
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.configversion_);
            }
            for (int i = 0; i < this.urlconfigs_.size(); i++) {
                output.writeMessage(2, this.urlconfigs_.get(i));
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
                // Version 3 with no links takes 2 bytes, one for tag 8 and one for the varint 3;
                // each link adds a tag byte, a length varint and its own size.
                size += CodedOutputStream.computeInt32Size(1, this.configversion_);
            }
            for (int i = 0; i < this.urlconfigs_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(2, this.urlconfigs_.get(i));
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Malformed bytes throw InvalidProtocolBufferException, and no partial message is returned
         * from here.
         */
        public static ConfigSet2 parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigSet2 parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConfigSetBuilder newBuilder() {
            return ConfigSetBuilder.create();
        }

        public static ConfigSetBuilder newBuilder(ConfigSet2 prototype) {
            // Returns a builder holding a copy of the prototype's set fields and links, which can
            // be changed without touching the prototype.
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public ConfigSetBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public ConfigSetBuilder toBuilder() {
            return newBuilder(this);
        }

        public static final class ConfigSetBuilder extends GeneratedMessageLite.Builder<ConfigSet2, ConfigSetBuilder> {
            private int bitField0_;
            private int configversion_ = 0;
            /**
             * Starts as the shared immutable empty list; ensureUrlconfigsIsMutable copies it
             * before the first add.
             */
            private List<Link> urlconfigs_ = Collections.emptyList();

            private ConfigSetBuilder() {
            }

            private static ConfigSetBuilder create() {
                return new ConfigSetBuilder();
            }

            @Override
            public ConfigSet2 getDefaultInstanceForType() {
                return ConfigSet2.getDefaultInstance();
            }

            @Override
            public ConfigSet2 build() {
                ConfigSet2 result = buildPartial();
                if (!result.isInitialized()) {
                    // Never taken, since isInitialized always returns true.
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ConfigSet2 buildPartial() {
                ConfigSet2 result = new ConfigSet2(this);
                result.configversion_ = this.configversion_;
                // The copy keeps later builder adds out of the built message, and the wrapper
                // stops callers from changing it.
                result.urlconfigs_ = Collections.unmodifiableList(new ArrayList<Link>(this.urlconfigs_));
                // Copied as it stands, so has* on the result reports exactly the fields that were
                // set on the builder.
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public ConfigSetBuilder mergeFrom(ConfigSet2 other) {
                // Merging the default instance changes nothing, and it is recognised by identity.
                if (other == ConfigSet2.getDefaultInstance()) {
                    return this;
                }
                // A scalar is overwritten only when it is set in other, while links are appended,
                // not replaced: a builder with version 2 and one link, merged with version 5 and
                // two links, ends with version 5 and three links.
                if (other.hasConfigversion()) {
                    setConfigversion(other.getConfigversion());
                }
                if (!other.urlconfigs_.isEmpty()) {
                    addAllUrlconfigs(other.urlconfigs_);
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public ConfigSetBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ConfigSet2 parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // What was parsed before the error is still merged in the finally block, and
                    // then the exception goes on to the caller.
                    parsedMessage = (ConfigSet2) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public ConfigSetBuilder setConfigversion(int value) {
                this.bitField0_ |= 1;
                this.configversion_ = value;
                return this;
            }

            private void ensureUrlconfigsIsMutable() {
                // The initial empty list is not an ArrayList, so the first change copies it into
                // one, and later changes reuse that copy.
                if (!(this.urlconfigs_ instanceof ArrayList)) {
                    this.urlconfigs_ = new ArrayList<Link>(this.urlconfigs_);
                }
            }

            public ConfigSetBuilder addUrlconfigs(Link value) {
                // Null is refused because the list of messages must not hold null.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureUrlconfigsIsMutable();
                this.urlconfigs_.add(value);
                return this;
            }

            public ConfigSetBuilder addUrlconfigs(Link.LinkBuilder builderForValue) {
                ensureUrlconfigsIsMutable();
                // The Link is built at the moment it is added, so later changes to builderForValue
                // do not reach this list.
                this.urlconfigs_.add(builderForValue.build());
                return this;
            }

            public ConfigSetBuilder addAllUrlconfigs(Iterable<? extends Link> values) {
                ensureUrlconfigsIsMutable();
                // The library helper adds each element of values in iteration order.
                AbstractMessageLite.Builder.addAll(values, this.urlconfigs_);
                return this;
            }
        }
    }

    /** One URL template under its key name. */
    public static final class Link extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Follows the same pattern as ConfigSet2's parser and produces Link messages.
         */
        public static final Parser<Link> PARSER = new AbstractParser<Link>() {
            @Override
            public Link parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Link(input, extensionRegistry);
            }
        };
        private static final Link defaultInstance;

        static {
            defaultInstance = new Link(true);
            defaultInstance.initFields();
        }

        /**
         * Bit 1 marks name as set and bit 2 marks url as set; has*, writeTo and getSerializedSize
         * read them.
         */
        private int bitField0_;
        private String name_;
        private String url_;
        private int memoizedSerializedSize = -1;

        private Link(LinkBuilder builder) {
            super(builder);
        }

        private Link(boolean noInit) {
        }

        private Link(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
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
                        // Tag 10 is field 1, length-delimited, (1 << 3) | 2, and holds the name; a
                        // repeated name overwrites the earlier one.
                        case 10: {
                            this.bitField0_ |= 1;
                            this.name_ = input.readString();
                            break;
                        }
                        // Tag 18 is field 2, length-delimited, and holds the url, with the last
                        // occurrence winning.
                        case 18: {
                            this.bitField0_ |= 2;
                            this.url_ = input.readString();
                            break;
                        }
                        default:
                            // Unknown fields are dropped here too, as in ConfigSet2.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The Link read so far travels with the exception, so LinkBuilder.mergeFrom can
                // still merge it.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        private void initFields() {
            // Empty strings rather than null, so getName and getUrl never return null; a Link
            // parsed with only a name has hasUrl false and getUrl "".
            this.name_ = "";
            this.url_ = "";
        }

        public static Link getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Link getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Link> getParserForType() {
            return PARSER;
        }

        public boolean hasName() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getName() {
            return this.name_;
        }

        public boolean hasUrl() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getUrl() {
            return this.url_;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            // The set bit decides, not the value, so an explicitly set "" is still written.
            if ((this.bitField0_ & 1) == 1) {
                output.writeString(1, this.name_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(2, this.url_);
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
                // Name "a" with url "b" gives 6 bytes: each field takes one tag byte, one length
                // byte and one content byte.
                size += CodedOutputStream.computeStringSize(1, this.name_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.url_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        public static LinkBuilder newBuilder() {
            return LinkBuilder.create();
        }

        public static LinkBuilder newBuilder(Link prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public LinkBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public LinkBuilder toBuilder() {
            return newBuilder(this);
        }

        public static final class LinkBuilder extends GeneratedMessageLite.Builder<Link, LinkBuilder> {
            private int bitField0_;
            private String name_ = "";
            private String url_ = "";

            private LinkBuilder() {
            }

            private static LinkBuilder create() {
                return new LinkBuilder();
            }

            @Override
            public Link getDefaultInstanceForType() {
                return Link.getDefaultInstance();
            }

            @Override
            public Link build() {
                Link result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Link buildPartial() {
                Link result = new Link(this);
                result.name_ = this.name_;
                // Strings are immutable, so the builder's values can be shared with the result.
                result.url_ = this.url_;
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public LinkBuilder mergeFrom(Link other) {
                // Fields set in other overwrite the builder's values, and unset ones leave them as
                // they are.
                if (other == Link.getDefaultInstance()) {
                    return this;
                }
                if (other.hasName()) {
                    setName(other.getName());
                }
                if (other.hasUrl()) {
                    setUrl(other.getUrl());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public LinkBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Link parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The partial Link is merged in the finally block before the exception reaches
                    // the caller.
                    parsedMessage = (Link) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public LinkBuilder setName(String value) {
                // Null is refused because a proto string field cannot hold null, so an empty value
                // has to be "".
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.name_ = value;
                return this;
            }

            public LinkBuilder setUrl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.url_ = value;
                return this;
            }
        }
    }
}
