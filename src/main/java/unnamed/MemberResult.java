/*
 * Holds the member message as a protobuf lite class, with a builder for making one. Parsing goes
 * through PARSER, which runs the stream constructor: it reads tags until the end, stores each
 * known field, sets that field's bit in bitField0_, and skips unknown fields. The has-methods read
 * those bits, and writeTo and getSerializedSize emit only fields whose bit is set; the size is
 * cached once computed. Builder keeps its own copy of the fields and bits and hands them to a new
 * Member in buildPartial.
 */
package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * The member record answered by USER_INFO_URL, MODIFY_SEX_URL and MODIFY_USERINFO_URL.
 * rescode 0 = ok, 1 = login expired, other = server error.
 * Protobuf-java 2.6.1 lite messages, written by hand.
 *
 * <pre>
 * message Member {
 *     optional int32 rescode = 1;
 *     optional string q = 2;
 *     optional string t = 3;
 *     optional int32 exp = 4;
 *     optional int32 last_modify_time = 5;
 *     optional int32 sex = 6;
 *     optional string task_info = 7;       // "timestamp@id:count:days;..."
 * }
 * </pre>
 */
public final class MemberResult {

    /**
     * Only a holder for the nested message; it cannot be instantiated from outside.
     */
    private MemberResult() {
    }

    /** A member's credentials, experience, sex and task progress. */
    public static final class Member extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;
        /**
         * Shared parser. parseFrom and Builder.mergeFrom both end in the stream constructor, and a
         * parse error carries whatever was read so far as the unfinished message.
         */
        public static final Parser<Member> PARSER = new AbstractParser<Member>() {
            @Override
            public Member parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Member(input, extensionRegistry);
            }
        };
        /**
         * Built with the no-init constructor and then given the field defaults. mergeFrom compares
         * against it by identity to skip work.
         */
        private static final Member defaultInstance;

        static {
            defaultInstance = new Member(true);
            defaultInstance.initFields();
        }

        /**
         * Presence bits, one per field in field order: 1 rescode, 2 q, 4 t, 8 exp, 16
         * lastModifyTime, 32 sex, 64 taskInfo. A field read as zero or empty but present still has
         * its bit set, which is how hasX tells it from an absent field.
         */
        private int bitField0_;
        private int rescode_;
        private String q_;
        private String t_;
        private int exp_;
        private int lastModifyTime_;
        private int sex_;
        private String taskInfo_;
        /**
         * -1 means the size is not computed yet; any real size is zero or more.
         */
        private int memoizedSerializedSize = -1;

        private Member(Builder builder) {
            super(builder);
        }

        /**
         * Leaves every field at its Java default. It is used only for the default instance, which
         * initFields fills next.
         */
        private Member(boolean noInit) {
        }

        private Member(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Sets the defaults first, so fields absent from the input read as 0 or the empty
            // string instead of null.
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of the input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Each tag is the field number times 8 plus the wire type. 8 is field 1 as
                        // a varint, 18 is field 2 length-delimited (2 × 8 + 2), and 58 is field 7
                        // the same way (7 × 8 + 2).
                        case 8: {
                            this.bitField0_ |= 1;
                            this.rescode_ = input.readInt32();
                            break;
                        }
                        case 18: {
                            this.bitField0_ |= 2;
                            this.q_ = input.readString();
                            break;
                        }
                        case 26: {
                            this.bitField0_ |= 4;
                            this.t_ = input.readString();
                            break;
                        }
                        case 32: {
                            this.bitField0_ |= 8;
                            this.exp_ = input.readInt32();
                            break;
                        }
                        case 40: {
                            this.bitField0_ |= 16;
                            this.lastModifyTime_ = input.readInt32();
                            break;
                        }
                        case 48: {
                            this.bitField0_ |= 32;
                            this.sex_ = input.readInt32();
                            break;
                        }
                        case 58: {
                            this.bitField0_ |= 64;
                            this.taskInfo_ = input.readString();
                            break;
                        }
                        default:
                            // Fields not listed here are skipped rather than rejected. skipField
                            // returns false on an end-group tag, which also stops the loop.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly filled message goes with the exception, so a builder can still merge
                // what was read.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other read errors are rewrapped, so callers only ever see
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * Proto defaults: 0 for the ints and the empty string for the strings. The presence bits
         * are left untouched.
         */
        private void initFields() {
            this.rescode_ = 0;
            this.q_ = "";
            this.t_ = "";
            this.exp_ = 0;
            this.lastModifyTime_ = 0;
            this.sex_ = 0;
            this.taskInfo_ = "";
        }

        public static Member getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Member getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public Parser<Member> getParserForType() {
            return PARSER;
        }

        public boolean hasRescode() {
            // A set bit means the field came in the input or was set on the builder, even when it
            // holds its default value.
            return (this.bitField0_ & 1) == 1;
        }

        public int getRescode() {
            return this.rescode_;
        }

        public boolean hasQ() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getQ() {
            return this.q_;
        }

        public boolean hasT() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getT() {
            return this.t_;
        }

        public boolean hasExp() {
            return (this.bitField0_ & 8) == 8;
        }

        public int getExp() {
            return this.exp_;
        }

        public boolean hasLastModifyTime() {
            return (this.bitField0_ & 16) == 16;
        }

        public int getLastModifyTime() {
            return this.lastModifyTime_;
        }

        public boolean hasSex() {
            return (this.bitField0_ & 32) == 32;
        }

        public int getSex() {
            return this.sex_;
        }

        public boolean hasTaskInfo() {
            return (this.bitField0_ & 64) == 64;
        }

        public String getTaskInfo() {
            return this.taskInfo_;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so every instance counts as complete and build never throws
            // for missing fields.
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Computes and caches the size before any bytes are written.
            getSerializedSize();
            // Fields are written in field-number order and only when present. A Member with only
            // rescode 0 set writes two bytes: 08 00.
            if ((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.rescode_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(2, this.q_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeString(3, this.t_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeInt32(4, this.exp_);
            }
            if ((this.bitField0_ & 16) == 16) {
                output.writeInt32(5, this.lastModifyTime_);
            }
            if ((this.bitField0_ & 32) == 32) {
                output.writeInt32(6, this.sex_);
            }
            if ((this.bitField0_ & 64) == 64) {
                output.writeString(7, this.taskInfo_);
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
                // Each int field costs one tag byte plus its varint. Rescode 1 gives 2 bytes,
                // while a negative int32 is sign-extended to a 10-byte varint, giving 11.
                size += CodedOutputStream.computeInt32Size(1, this.rescode_);
            }
            if ((this.bitField0_ & 2) == 2) {
                // A string costs its tag byte, a length varint and its UTF-8 bytes, so q "abc"
                // adds 1 + 1 + 3 = 5.
                size += CodedOutputStream.computeStringSize(2, this.q_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeStringSize(3, this.t_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeInt32Size(4, this.exp_);
            }
            if ((this.bitField0_ & 16) == 16) {
                size += CodedOutputStream.computeInt32Size(5, this.lastModifyTime_);
            }
            if ((this.bitField0_ & 32) == 32) {
                size += CodedOutputStream.computeInt32Size(6, this.sex_);
            }
            if ((this.bitField0_ & 64) == 64) {
                size += CodedOutputStream.computeStringSize(7, this.taskInfo_);
            }
            // Cached because no method changes a Member after it is built.
            this.memoizedSerializedSize = size;
            return size;
        }

        public static Member parseFrom(byte[] data) throws InvalidProtocolBufferException {
            // Throws InvalidProtocolBufferException on malformed bytes. An empty array gives a
            // Member with no bits set and all defaults.
            return PARSER.parseFrom(data);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(Member prototype) {
            // Copies only the prototype's present fields into a fresh builder, so its has-bits
            // carry over.
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // The returned builder is independent; changing it does not change this message.
            return newBuilder(this);
        }

        /**
         * Mutable counterpart of Member. Each setter stores the value and sets its presence bit,
         * and build copies both into a new Member.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<Member, Builder> {
            private int bitField0_;
            private int rescode_ = 0;
            private String q_ = "";
            private String t_ = "";
            private int exp_ = 0;
            private int lastModifyTime_ = 0;
            private int sex_ = 0;
            private String taskInfo_ = "";

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Member getDefaultInstanceForType() {
                return Member.getDefaultInstance();
            }

            @Override
            public Member build() {
                // isInitialized is always true here, so build behaves the same as buildPartial.
                Member result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public Member buildPartial() {
                // Strings are immutable and the setters replace references, so later setter calls
                // on this builder leave the new Member unaffected.
                Member result = new Member(this);
                result.rescode_ = this.rescode_;
                result.q_ = this.q_;
                result.t_ = this.t_;
                result.exp_ = this.exp_;
                result.lastModifyTime_ = this.lastModifyTime_;
                result.sex_ = this.sex_;
                result.taskInfo_ = this.taskInfo_;
                // Bits are copied as a whole. A field never set on the builder reads as absent in
                // the result, even though its default value is copied too.
                result.bitField0_ = this.bitField0_;
                return result;
            }

            @Override
            public Builder mergeFrom(Member other) {
                // Skipped by identity. The default instance has no bits set, so merging it would
                // change nothing anyway.
                if (other == Member.getDefaultInstance()) {
                    return this;
                }
                // Only present fields overwrite. Merging {rescode 1} into a builder holding
                // {rescode 0, q "x"} gives {rescode 1, q "x"}.
                if (other.hasRescode()) {
                    setRescode(other.getRescode());
                }
                if (other.hasQ()) {
                    setQ(other.getQ());
                }
                if (other.hasT()) {
                    setT(other.getT());
                }
                if (other.hasExp()) {
                    setExp(other.getExp());
                }
                if (other.hasLastModifyTime()) {
                    setLastModifyTime(other.getLastModifyTime());
                }
                if (other.hasSex()) {
                    setSex(other.getSex());
                }
                if (other.hasTaskInfo()) {
                    setTaskInfo(other.getTaskInfo());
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
                Member parsedMessage = null;
                try {
                    // On a parse error, the partial message is still merged in the finally block
                    // before the exception propagates, so fields read before the error are kept.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Member) e.getUnfinishedMessage();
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

            public Builder setQ(String value) {
                // Null is rejected so the string fields stay non-null, as the defaults and the
                // size computation expect.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.q_ = value;
                return this;
            }

            public Builder setT(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 4;
                this.t_ = value;
                return this;
            }

            public Builder setExp(int value) {
                this.bitField0_ |= 8;
                this.exp_ = value;
                return this;
            }

            public Builder setLastModifyTime(int value) {
                this.bitField0_ |= 16;
                this.lastModifyTime_ = value;
                return this;
            }

            public Builder setSex(int value) {
                this.bitField0_ |= 32;
                this.sex_ = value;
                return this;
            }

            public Builder setTaskInfo(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 64;
                this.taskInfo_ = value;
                return this;
            }
        }
    }
}
