package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TopListMessage {
    private static Descriptors.FileDescriptor descriptor;
    private static final Descriptors.Descriptor bookInfoDescriptor;
    private static GeneratedMessage.FieldAccessorTable bookInfoFieldAccessorTable;
    private static final Descriptors.Descriptor topListDescriptor;
    private static GeneratedMessage.FieldAccessorTable topListFieldAccessorTable;
    private static final Descriptors.Descriptor topListCategoryDescriptor;
    private static GeneratedMessage.FieldAccessorTable topListCategoryFieldAccessorTable;

    static {
        // Serialized form of TopListMessage.proto
        String[] descriptorData = {"\n\u0014TopListMessage.proto\u0012\u0005proto\"\u0080\u0001\n\bBookInfo\u0012\u000e\n\u0006author\u0018\u0002 \u0001(\t\u0012\u0010\n\bclassify\u0018\u0003 \u0001(\t\u0012\r\n\u0005cover\u0018\u0007 \u0001(\t\u0012\f\n\u0004desc\u0018\u0004 \u0001(\t\u0012\n\n\u0002id\u0018\b \u0001(\t\u0012\f\n\u0004name\u0018\u0001 \u0002(\t\u0012\u000b\n\u0003nch\u0018\u0005 \u0001(\t\u0012\u000e\n\u0006status\u0018\u0006 \u0001(\t\"]\n\u0007TopList\u0012\u001e\n\u0005books\u0018\u0004 \u0003(\u000b2\u000f.proto.BookInfo\u0012\u000e\n\u0006listid\u0018\u0002 \u0001(\t\u0012\u0010\n\blistname\u0018\u0001 \u0002(\t\u0012\u0010\n\blisttype\u0018\u0003 \u0001(\t\"Q\n\u000fTopListCategory\u0012\u000b\n\u0003msg\u0018\u0002 \u0001(\t\u0012\u000f\n\u0007rescode\u0018\u0001 \u0002(\u0005\u0012 \n\btoplists\u0018\u0003 \u0003(\u000b2\u000e.proto.TopListB\u0017\n\u0005protoB\u000eTopListMessage"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                TopListMessage.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        bookInfoDescriptor = getDescriptor().getMessageTypes().get(0);
        bookInfoFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(bookInfoDescriptor,
                new String[]{"Author", "Classify", "Cover", "Desc", "Id", "Name", "Nch", "Status"});
        topListDescriptor = getDescriptor().getMessageTypes().get(1);
        topListFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(topListDescriptor,
                new String[]{"Books", "Listid", "Listname", "Listtype"});
        topListCategoryDescriptor = getDescriptor().getMessageTypes().get(2);
        topListCategoryFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(topListCategoryDescriptor,
                new String[]{"Msg", "Rescode", "Toplists"});
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static String asString(Object ref) {
        return ref instanceof String ? (String) ref : ((ByteString) ref).toStringUtf8();
    }

    public static final class BookInfo extends GeneratedMessage implements BookInfoOrBuilder {
        public static final int AUTHOR_FIELD_NUMBER = 2;
        public static final int CLASSIFY_FIELD_NUMBER = 3;
        public static final int COVER_FIELD_NUMBER = 7;
        public static final int DESC_FIELD_NUMBER = 4;
        public static final int ID_FIELD_NUMBER = 8;
        public static final int NAME_FIELD_NUMBER = 1;
        public static final int NCH_FIELD_NUMBER = 5;
        public static final int STATUS_FIELD_NUMBER = 6;
        private static final long serialVersionUID = 0L;
        public static Parser<BookInfo> PARSER = new AbstractParser<BookInfo>() {
            @Override
            public BookInfo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new BookInfo(input, extensionRegistry);
            }
        };
        private static final BookInfo defaultInstance = new BookInfo(true);
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private int bitField0_;
        private Object id_;
        private Object cover_;
        private Object status_;
        private Object nch_;
        private Object desc_;
        private Object classify_;
        private Object author_;
        private Object name_;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private BookInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private BookInfo(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static BookInfo getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public BookInfo getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private BookInfo(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 32;
                            this.name_ = value;
                            break;
                        }
                        case 18: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 1;
                            this.author_ = value;
                            break;
                        }
                        case 26: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 2;
                            this.classify_ = value;
                            break;
                        }
                        case 34: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 8;
                            this.desc_ = value;
                            break;
                        }
                        case 42: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 64;
                            this.nch_ = value;
                            break;
                        }
                        case 50: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 128;
                            this.status_ = value;
                            break;
                        }
                        case 58: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 4;
                            this.cover_ = value;
                            break;
                        }
                        case 66: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 16;
                            this.id_ = value;
                            break;
                        }
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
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
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return TopListMessage.bookInfoDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return TopListMessage.bookInfoFieldAccessorTable.ensureFieldAccessorsInitialized(BookInfo.class, BookInfo.Builder.class);
        }

        @Override
        public Parser<BookInfo> getParserForType() {
            return PARSER;
        }

        public boolean hasAuthor() {
            return ((this.bitField0_ & 1) == 1);
        }

        public String getAuthor() {
            Object ref = this.author_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.author_ = s;
            }
            return s;
        }

        public ByteString getAuthorBytes() {
            Object ref = this.author_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.author_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasClassify() {
            return ((this.bitField0_ & 2) == 2);
        }

        public String getClassify() {
            Object ref = this.classify_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.classify_ = s;
            }
            return s;
        }

        public ByteString getClassifyBytes() {
            Object ref = this.classify_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.classify_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasCover() {
            return ((this.bitField0_ & 4) == 4);
        }

        public String getCover() {
            Object ref = this.cover_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.cover_ = s;
            }
            return s;
        }

        public ByteString getCoverBytes() {
            Object ref = this.cover_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.cover_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasDesc() {
            return ((this.bitField0_ & 8) == 8);
        }

        public String getDesc() {
            Object ref = this.desc_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.desc_ = s;
            }
            return s;
        }

        public ByteString getDescBytes() {
            Object ref = this.desc_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.desc_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasId() {
            return ((this.bitField0_ & 16) == 16);
        }

        public String getId() {
            Object ref = this.id_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.id_ = s;
            }
            return s;
        }

        public ByteString getIdBytes() {
            Object ref = this.id_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.id_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasName() {
            return ((this.bitField0_ & 32) == 32);
        }

        public String getName() {
            Object ref = this.name_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.name_ = s;
            }
            return s;
        }

        public ByteString getNameBytes() {
            Object ref = this.name_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.name_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasNch() {
            return ((this.bitField0_ & 64) == 64);
        }

        public String getNch() {
            Object ref = this.nch_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.nch_ = s;
            }
            return s;
        }

        public ByteString getNchBytes() {
            Object ref = this.nch_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.nch_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasStatus() {
            return ((this.bitField0_ & 128) == 128);
        }

        public String getStatus() {
            Object ref = this.status_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.status_ = s;
            }
            return s;
        }

        public ByteString getStatusBytes() {
            Object ref = this.status_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.status_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.author_ = "";
            this.classify_ = "";
            this.cover_ = "";
            this.desc_ = "";
            this.id_ = "";
            this.name_ = "";
            this.nch_ = "";
            this.status_ = "";
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;

            if (isInitialized == 0) return false;

            if (!(hasName())) {
                this.memoizedIsInitialized = 0;
                return false;
            }

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 32) == 32) output.writeBytes(1, getNameBytes());

            if ((this.bitField0_ & 1) == 1) output.writeBytes(2, getAuthorBytes());

            if ((this.bitField0_ & 2) == 2) output.writeBytes(3, getClassifyBytes());

            if ((this.bitField0_ & 8) == 8) output.writeBytes(4, getDescBytes());

            if ((this.bitField0_ & 64) == 64) output.writeBytes(5, getNchBytes());

            if ((this.bitField0_ & 128) == 128) output.writeBytes(6, getStatusBytes());

            if ((this.bitField0_ & 4) == 4) output.writeBytes(7, getCoverBytes());

            if ((this.bitField0_ & 16) == 16) output.writeBytes(8, getIdBytes());

            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if ((this.bitField0_ & 32) == 32) {
                size += CodedOutputStream.computeBytesSize(1, getNameBytes());
            }

            if ((this.bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeBytesSize(2, getAuthorBytes());
            }

            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(3, getClassifyBytes());
            }

            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeBytesSize(4, getDescBytes());
            }

            if ((this.bitField0_ & 64) == 64) {
                size += CodedOutputStream.computeBytesSize(5, getNchBytes());
            }

            if ((this.bitField0_ & 128) == 128) {
                size += CodedOutputStream.computeBytesSize(6, getStatusBytes());
            }

            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeBytesSize(7, getCoverBytes());
            }

            if ((this.bitField0_ & 16) == 16) {
                size += CodedOutputStream.computeBytesSize(8, getIdBytes());
            }

            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static BookInfo parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BookInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BookInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static BookInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static BookInfo parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static BookInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static BookInfo parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static BookInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static BookInfo parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static BookInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(BookInfo prototype) {
            return newBuilder().mergeBookInfo(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements BookInfoOrBuilder {
            private int bitField0_;
            private Object author_ = "";
            private Object classify_ = "";
            private Object cover_ = "";
            private Object desc_ = "";
            private Object id_ = "";
            private Object name_ = "";
            private Object nch_ = "";
            private Object status_ = "";

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return TopListMessage.bookInfoFieldAccessorTable.ensureFieldAccessorsInitialized(BookInfo.class, BookInfo.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // BookInfo has no message fields, so there is no field builder to create.
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clear() {
                super.clear();
                this.author_ = "";
                this.bitField0_ &= -2;
                this.classify_ = "";
                this.bitField0_ &= -3;
                this.cover_ = "";
                this.bitField0_ &= -5;
                this.desc_ = "";
                this.bitField0_ &= -9;
                this.id_ = "";
                this.bitField0_ &= -17;
                this.name_ = "";
                this.bitField0_ &= -33;
                this.nch_ = "";
                this.bitField0_ &= -65;
                this.status_ = "";
                this.bitField0_ &= -129;
                return this;
            }

            @Override
            public Builder clone() {
                return create().mergeBookInfo(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return TopListMessage.bookInfoDescriptor;
            }

            @Override
            public BookInfo getDefaultInstanceForType() {
                return BookInfo.getDefaultInstance();
            }

            @Override
            public BookInfo build() {
                BookInfo result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }

                throw newUninitializedMessageException(result);
            }

            @Override
            public BookInfo buildPartial() {
                BookInfo result = new BookInfo(this);

                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;

                if ((from_bitField0_ & 1) == 1) to_bitField0_ |= 1;
                result.author_ = this.author_;

                if ((from_bitField0_ & 2) == 2) to_bitField0_ |= 2;
                result.classify_ = this.classify_;

                if ((from_bitField0_ & 4) == 4) to_bitField0_ |= 4;
                result.cover_ = this.cover_;

                if ((from_bitField0_ & 8) == 8) to_bitField0_ |= 8;
                result.desc_ = this.desc_;

                if ((from_bitField0_ & 16) == 16) to_bitField0_ |= 16;
                result.id_ = this.id_;

                if ((from_bitField0_ & 32) == 32) to_bitField0_ |= 32;
                result.name_ = this.name_;

                if ((from_bitField0_ & 64) == 64) to_bitField0_ |= 64;
                result.nch_ = this.nch_;

                if ((from_bitField0_ & 128) == 128) to_bitField0_ |= 128;
                result.status_ = this.status_;

                result.bitField0_ = to_bitField0_;

                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if ((other instanceof BookInfo)) return mergeBookInfo((BookInfo) other);
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeBookInfo(BookInfo other) {
                if ((other == BookInfo.getDefaultInstance())) return this;

                if (other.hasAuthor()) {
                    this.bitField0_ |= 1;
                    this.author_ = other.author_;
                    onChanged();
                }

                if (other.hasClassify()) {
                    this.bitField0_ |= 2;
                    this.classify_ = other.classify_;
                    onChanged();
                }

                if (other.hasCover()) {
                    this.bitField0_ |= 4;
                    this.cover_ = other.cover_;
                    onChanged();
                }

                if (other.hasDesc()) {
                    this.bitField0_ |= 8;
                    this.desc_ = other.desc_;
                    onChanged();
                }

                if (other.hasId()) {
                    this.bitField0_ |= 16;
                    this.id_ = other.id_;
                    onChanged();
                }

                if (other.hasName()) {
                    this.bitField0_ |= 32;
                    this.name_ = other.name_;
                    onChanged();
                }

                if (other.hasNch()) {
                    this.bitField0_ |= 64;
                    this.nch_ = other.nch_;
                    onChanged();
                }

                if (other.hasStatus()) {
                    this.bitField0_ |= 128;
                    this.status_ = other.status_;
                    onChanged();
                }

                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasName()) {
                    return false;
                }

                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                BookInfo parsedMessage = null;
                try {
                    parsedMessage = BookInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (BookInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeBookInfo(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasName() {
                return ((this.bitField0_ & 32) == 32);
            }

            public boolean hasAuthor() {
                return ((this.bitField0_ & 1) == 1);
            }

            public String getAuthor() {
                return TopListMessage.asString(this.author_);
            }

            public Builder setAuthor(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 1;
                this.author_ = value;
                onChanged();
                return this;
            }

            public Builder clearAuthor() {
                this.bitField0_ &= -2;
                this.author_ = "";
                onChanged();
                return this;
            }

            public boolean hasClassify() {
                return ((this.bitField0_ & 2) == 2);
            }

            public String getClassify() {
                return TopListMessage.asString(this.classify_);
            }

            public Builder setClassify(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 2;
                this.classify_ = value;
                onChanged();
                return this;
            }

            public Builder clearClassify() {
                this.bitField0_ &= -3;
                this.classify_ = "";
                onChanged();
                return this;
            }

            public boolean hasCover() {
                return ((this.bitField0_ & 4) == 4);
            }

            public String getCover() {
                return TopListMessage.asString(this.cover_);
            }

            public Builder setCover(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 4;
                this.cover_ = value;
                onChanged();
                return this;
            }

            public Builder clearCover() {
                this.bitField0_ &= -5;
                this.cover_ = "";
                onChanged();
                return this;
            }

            public boolean hasDesc() {
                return ((this.bitField0_ & 8) == 8);
            }

            public String getDesc() {
                return TopListMessage.asString(this.desc_);
            }

            public Builder setDesc(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 8;
                this.desc_ = value;
                onChanged();
                return this;
            }

            public Builder clearDesc() {
                this.bitField0_ &= -9;
                this.desc_ = "";
                onChanged();
                return this;
            }

            public boolean hasId() {
                return ((this.bitField0_ & 16) == 16);
            }

            public String getId() {
                return TopListMessage.asString(this.id_);
            }

            public Builder setId(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 16;
                this.id_ = value;
                onChanged();
                return this;
            }

            public Builder clearId() {
                this.bitField0_ &= -17;
                this.id_ = "";
                onChanged();
                return this;
            }

            public String getName() {
                return TopListMessage.asString(this.name_);
            }

            public Builder setName(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 32;
                this.name_ = value;
                onChanged();
                return this;
            }

            public Builder clearName() {
                this.bitField0_ &= -33;
                this.name_ = "";
                onChanged();
                return this;
            }

            public boolean hasNch() {
                return ((this.bitField0_ & 64) == 64);
            }

            public String getNch() {
                return TopListMessage.asString(this.nch_);
            }

            public Builder setNch(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 64;
                this.nch_ = value;
                onChanged();
                return this;
            }

            public Builder clearNch() {
                this.bitField0_ &= -65;
                this.nch_ = "";
                onChanged();
                return this;
            }

            public boolean hasStatus() {
                return ((this.bitField0_ & 128) == 128);
            }

            public String getStatus() {
                return TopListMessage.asString(this.status_);
            }

            public Builder setStatus(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 128;
                this.status_ = value;
                onChanged();
                return this;
            }

            public Builder clearStatus() {
                this.bitField0_ &= -129;
                this.status_ = "";
                onChanged();
                return this;
            }
        }
    }

    public interface BookInfoOrBuilder extends MessageOrBuilder {
    }

    public static final class TopList extends GeneratedMessage implements TopListOrBuilder {
        public static final int BOOKS_FIELD_NUMBER = 4;
        public static final int LISTID_FIELD_NUMBER = 2;
        public static final int LISTNAME_FIELD_NUMBER = 1;
        public static final int LISTTYPE_FIELD_NUMBER = 3;
        private static final long serialVersionUID = 0L;
        public static Parser<TopList> PARSER = new AbstractParser<TopList>() {
            @Override
            public TopList parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new TopList(input, extensionRegistry);
            }
        };
        private static final TopList defaultInstance = new TopList(true);
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private List<BookInfo> books_;
        private int bitField0_;
        private Object listtype_;
        private Object listid_;
        private Object listname_;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private TopList(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private TopList(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static TopList getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public TopList getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private TopList(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 2;
                            this.listname_ = value;
                            break;
                        }
                        case 18: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 1;
                            this.listid_ = value;
                            break;
                        }
                        case 26: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 4;
                            this.listtype_ = value;
                            break;
                        }
                        case 34:
                            if ((mutable_bitField0_ & 1) != 1) {
                                this.books_ = new ArrayList<>();
                                mutable_bitField0_ |= 1;
                            }
                            this.books_.add(input.readMessage(BookInfo.PARSER, extensionRegistry));
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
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
                if ((mutable_bitField0_ & 1) == 1) {
                    this.books_ = Collections.unmodifiableList(this.books_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return TopListMessage.topListDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return TopListMessage.topListFieldAccessorTable.ensureFieldAccessorsInitialized(TopList.class, TopList.Builder.class);
        }

        @Override
        public Parser<TopList> getParserForType() {
            return PARSER;
        }

        public List<BookInfo> getBooksList() {
            return this.books_;
        }

        public List<? extends BookInfoOrBuilder> getBooksOrBuilderList() {
            return this.books_;
        }

        public int getBooksCount() {
            return this.books_.size();
        }

        public BookInfo getBooks(int index) {
            return this.books_.get(index);
        }

        public BookInfoOrBuilder getBooksOrBuilder(int index) {
            return this.books_.get(index);
        }

        public boolean hasListid() {
            return ((this.bitField0_ & 0x1) == 1);
        }

        public String getListid() {
            Object ref = this.listid_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.listid_ = s;
            }
            return s;
        }

        public ByteString getListidBytes() {
            Object ref = this.listid_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.listid_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasListname() {
            return ((this.bitField0_ & 0x2) == 2);
        }

        public String getListname() {
            Object ref = this.listname_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.listname_ = s;
            }
            return s;
        }

        public ByteString getListnameBytes() {
            Object ref = this.listname_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.listname_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasListtype() {
            return ((this.bitField0_ & 0x4) == 4);
        }

        public String getListtype() {
            Object ref = this.listtype_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.listtype_ = s;
            }
            return s;
        }

        public ByteString getListtypeBytes() {
            Object ref = this.listtype_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.listtype_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.books_ = Collections.emptyList();
            this.listid_ = "";
            this.listname_ = "";
            this.listtype_ = "";
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;

            if (isInitialized == 0) return false;

            if (!(hasListname())) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getBooksCount(); i++) {
                if (!(getBooks(i).isInitialized()))
                {
                    this.memoizedIsInitialized = 0;

                    return false;
                }

            }

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException
        {
            getSerializedSize();
            if ((this.bitField0_ & 0x2) == 2) output.writeBytes(1, getListnameBytes());

            if ((this.bitField0_ & 0x1) == 1) output.writeBytes(2, getListidBytes());

            if ((this.bitField0_ & 0x4) == 4) output.writeBytes(3, getListtypeBytes());

            for (int i = 0; i < this.books_.size(); i++) {
                output.writeMessage(4, this.books_.get(i));
            }

            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeBytesSize(1, getListnameBytes());
            }

            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(2, getListidBytes());
            }

            if ((this.bitField0_ & 0x4) == 4) {
                size += CodedOutputStream.computeBytesSize(3, getListtypeBytes());
            }

            for (int i = 0; i < this.books_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(4, this.books_.get(i));
            }

            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static TopList parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopList parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopList parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopList parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopList parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopList parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static TopList parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static TopList parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static TopList parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopList parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(TopList prototype) {
            return newBuilder().mergeTopList(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent)
        {
            return new Builder(parent);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements TopListMessage.TopListOrBuilder
        {
            private int bitField0_;
            private RepeatedFieldBuilder<TopListMessage.BookInfo, TopListMessage.BookInfo.Builder, TopListMessage.BookInfoOrBuilder> booksBuilder_;
            private List<TopListMessage.BookInfo> books_ = Collections.emptyList();
            private Object listid_ = "";
            private Object listname_ = "";
            private Object listtype_ = "";

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return TopListMessage.topListFieldAccessorTable.ensureFieldAccessorsInitialized(TopList.class, TopList.Builder.class);
            }

            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (TopList.alwaysUseFieldBuilders) getBooksFieldBuilder();
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clear() {
                super.clear();
                if (this.booksBuilder_ == null) {
                    this.books_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                } else {
                    this.booksBuilder_.clear();
                }
                this.listid_ = "";
                this.bitField0_ &= -3;
                this.listname_ = "";
                this.bitField0_ &= -5;
                this.listtype_ = "";
                this.bitField0_ &= -9;
                return this;
            }

            @Override
            public Builder clone() {
                return create().mergeTopList(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return TopListMessage.topListDescriptor;
            }

            @Override
            public TopList getDefaultInstanceForType() {
                return TopList.getDefaultInstance();
            }

            @Override
            public TopList build() {
                TopList result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }

                throw newUninitializedMessageException(result);
            }

            @Override
            public TopList buildPartial() {
                TopList result = new TopList(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if (this.booksBuilder_ == null) {
                    if ((this.bitField0_ & 0x1) == 1) {
                        this.books_ = Collections.unmodifiableList(this.books_);
                        this.bitField0_ &= -2;
                    }
                    result.books_ = this.books_;
                } else {
                    result.books_ = this.booksBuilder_.build();
                }
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 1;
                }
                result.listid_ = this.listid_;
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 2;
                }
                result.listname_ = this.listname_;
                if ((from_bitField0_ & 0x8) == 8) {
                    to_bitField0_ |= 4;
                }
                result.listtype_ = this.listtype_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if ((other instanceof TopList)) {
                    return mergeTopList((TopList) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeTopList(TopList other) {
                if ((other == TopList.getDefaultInstance())) return this;

                if (this.booksBuilder_ == null) {
                    if (!(other.books_.isEmpty())) {
                        if (this.books_.isEmpty()) {
                            this.books_ = other.books_;
                            this.bitField0_ &= -2;
                        } else {
                            ensureBooksIsMutable();
                            this.books_.addAll(other.books_);
                        }
                        onChanged();
                    }
                } else if (!(other.books_.isEmpty())) {
                    if (this.booksBuilder_.isEmpty()) {
                        this.booksBuilder_.dispose();
                        this.booksBuilder_ = null;
                        this.books_ = other.books_;
                        this.bitField0_ &= -2;
                        this.booksBuilder_ =
                                (TopList.alwaysUseFieldBuilders) ?
                                        getBooksFieldBuilder() : null;
                    } else {
                        this.booksBuilder_.addAllMessages(other.books_);
                    }
                }
                if (other.hasListid()) {
                    this.bitField0_ |= 2;
                    this.listid_ = other.listid_;
                    onChanged();
                }
                if (other.hasListname()) {
                    this.bitField0_ |= 4;
                    this.listname_ = other.listname_;
                    onChanged();
                }
                if (other.hasListtype()) {
                    this.bitField0_ |= 8;
                    this.listtype_ = other.listtype_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!(hasListname())) {
                    return false;
                }

                for (int i = 0; i < getBooksCount(); i++) {
                    if (!(getBooks(i).isInitialized()))
                    {
                        return false;
                    }

                }

                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
            {
                TopList parsedMessage = null;
                try {
                    parsedMessage = TopList.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (TopList) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeTopList(parsedMessage);
                    }
                }
                return this;
            }

            private void ensureBooksIsMutable()
            {
                if ((this.bitField0_ & 0x1) != 1) {
                    this.books_ = new ArrayList<>(this.books_);
                    this.bitField0_ |= 1;
                }
            }

            public int getBooksCount() {
                if (this.booksBuilder_ == null) {
                    return this.books_.size();
                }
                return this.booksBuilder_.getCount();
            }

            public TopListMessage.BookInfo getBooks(int index) {
                if (this.booksBuilder_ == null) {
                    return this.books_.get(index);
                }
                return this.booksBuilder_.getMessage(index);
            }

            private RepeatedFieldBuilder<TopListMessage.BookInfo, TopListMessage.BookInfo.Builder, TopListMessage.BookInfoOrBuilder> getBooksFieldBuilder()
            {
                if (this.booksBuilder_ == null) {
                    this.booksBuilder_ = new RepeatedFieldBuilder<>(this.books_, (this.bitField0_ & 0x1) == 1, getParentForChildren(), isClean());

                    this.books_ = null;
                }

                return this.booksBuilder_;
            }

            public boolean hasListname() {
                return ((this.bitField0_ & 0x4) == 4);
            }

            public List<TopListMessage.BookInfo> getBooksList() {
                if (this.booksBuilder_ == null) {
                    return Collections.unmodifiableList(this.books_);
                }
                return this.booksBuilder_.getMessageList();
            }

            public Builder setBooks(int index, TopListMessage.BookInfo value) {
                if (this.booksBuilder_ == null) {
                    if (value == null) throw new NullPointerException();
                    ensureBooksIsMutable();
                    this.books_.set(index, value);
                    onChanged();
                } else {
                    this.booksBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder addBooks(TopListMessage.BookInfo value) {
                if (this.booksBuilder_ == null) {
                    if (value == null) throw new NullPointerException();
                    ensureBooksIsMutable();
                    this.books_.add(value);
                    onChanged();
                } else {
                    this.booksBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder clearBooks() {
                if (this.booksBuilder_ == null) {
                    this.books_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                    onChanged();
                } else {
                    this.booksBuilder_.clear();
                }
                return this;
            }

            public boolean hasListid() {
                return ((this.bitField0_ & 0x2) == 2);
            }

            public String getListid() {
                return TopListMessage.asString(this.listid_);
            }

            public Builder setListid(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 2;
                this.listid_ = value;
                onChanged();
                return this;
            }

            public Builder clearListid() {
                this.bitField0_ &= -3;
                this.listid_ = "";
                onChanged();
                return this;
            }

            public String getListname() {
                return TopListMessage.asString(this.listname_);
            }

            public Builder setListname(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 4;
                this.listname_ = value;
                onChanged();
                return this;
            }

            public Builder clearListname() {
                this.bitField0_ &= -5;
                this.listname_ = "";
                onChanged();
                return this;
            }

            public boolean hasListtype() {
                return ((this.bitField0_ & 0x8) == 8);
            }

            public String getListtype() {
                return TopListMessage.asString(this.listtype_);
            }

            public Builder setListtype(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 8;
                this.listtype_ = value;
                onChanged();
                return this;
            }

            public Builder clearListtype() {
                this.bitField0_ &= -9;
                this.listtype_ = "";
                onChanged();
                return this;
            }
        }
    }

    public static final class TopListCategory extends GeneratedMessage
            implements TopListMessage.TopListCategoryOrBuilder
    {
        public static final int MSG_FIELD_NUMBER = 2;
        public static final int RESCODE_FIELD_NUMBER = 1;
        public static final int TOPLISTS_FIELD_NUMBER = 3;
        private static final long serialVersionUID = 0L;
        public static Parser<TopListCategory> PARSER = new AbstractParser<TopListCategory>() {
            @Override
            public TopListCategory parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new TopListCategory(input, extensionRegistry);
            }
        };
        private static final TopListCategory defaultInstance = new TopListCategory(true);
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private List<TopListMessage.TopList> toplists_;
        private int bitField0_;
        private Object msg_;
        private int rescode_;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private TopListCategory(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private TopListCategory(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static TopListCategory getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public TopListCategory getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private TopListCategory(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            this.bitField0_ |= 2;
                            this.rescode_ = input.readInt32();
                            break;
                        case 18: {
                            ByteString value = input.readBytes();
                            this.bitField0_ |= 1;
                            this.msg_ = value;
                            break;
                        }
                        case 26:
                            if ((mutable_bitField0_ & 4) != 4) {
                                this.toplists_ = new ArrayList<>();
                                mutable_bitField0_ |= 4;
                            }
                            this.toplists_.add(input.readMessage(TopListMessage.TopList.PARSER, extensionRegistry));
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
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
                if ((mutable_bitField0_ & 4) == 4) {
                    this.toplists_ = Collections.unmodifiableList(this.toplists_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return TopListMessage.topListCategoryDescriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return TopListMessage.topListCategoryFieldAccessorTable.ensureFieldAccessorsInitialized(TopListCategory.class, TopListCategory.Builder.class);
        }

        @Override
        public Parser<TopListCategory> getParserForType() {
            return PARSER;
        }

        public boolean hasMsg() {
            return ((this.bitField0_ & 0x1) == 1);
        }

        public String getMsg() {
            Object ref = this.msg_;
            if ((ref instanceof String)) return (String) ref;

            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.msg_ = s;
            }
            return s;
        }

        public ByteString getMsgBytes() {
            Object ref = this.msg_;
            if ((ref instanceof String)) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.msg_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasRescode()
        {
            return ((this.bitField0_ & 0x2) == 2);
        }

        public int getRescode() {
            return this.rescode_;
        }

        public List<TopListMessage.TopList> getToplistsList() {
            return this.toplists_;
        }

        public List<? extends TopListMessage.TopListOrBuilder> getToplistsOrBuilderList()
        {
            return this.toplists_;
        }

        public int getToplistsCount() {
            return this.toplists_.size();
        }

        public TopListMessage.TopList getToplists(int index) {
            return this.toplists_.get(index);
        }

        public TopListMessage.TopListOrBuilder getToplistsOrBuilder(int index) {
            return this.toplists_.get(index);
        }

        private void initFields() {
            this.msg_ = "";
            this.rescode_ = 0;
            this.toplists_ = Collections.emptyList();
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;

            if (isInitialized == 0) return false;

            if (!(hasRescode())) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getToplistsCount(); i++) {
                if (!(getToplists(i).isInitialized()))
                {
                    this.memoizedIsInitialized = 0;

                    return false;
                }

            }

            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException
        {
            getSerializedSize();
            if ((this.bitField0_ & 0x2) == 2) output.writeInt32(1, this.rescode_);

            if ((this.bitField0_ & 0x1) == 1) output.writeBytes(2, getMsgBytes());

            for (int i = 0; i < this.toplists_.size(); i++) {
                output.writeMessage(3, this.toplists_.get(i));
            }

            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeInt32Size(1, this.rescode_);
            }

            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(2, getMsgBytes());
            }

            for (int i = 0; i < this.toplists_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(3, this.toplists_.get(i));
            }

            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static TopListCategory parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopListCategory parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopListCategory parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopListCategory parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopListCategory parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopListCategory parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static TopListCategory parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static TopListCategory parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static TopListCategory parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopListCategory parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(TopListCategory prototype) {
            return newBuilder().mergeTopListCategory(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent)
        {
            return new Builder(parent);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements TopListMessage.TopListCategoryOrBuilder
        {
            private int bitField0_;
            private int rescode_;
            private RepeatedFieldBuilder<TopListMessage.TopList, TopListMessage.TopList.Builder, TopListMessage.TopListOrBuilder> toplistsBuilder_;
            private Object msg_ = "";
            private List<TopListMessage.TopList> toplists_ = Collections.emptyList();

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return TopListMessage.topListCategoryFieldAccessorTable.ensureFieldAccessorsInitialized(TopListCategory.class, TopListCategory.Builder.class);
            }

            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (TopListCategory.alwaysUseFieldBuilders) getToplistsFieldBuilder();
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clear() {
                super.clear();
                this.msg_ = "";
                this.bitField0_ &= -2;
                this.rescode_ = 0;
                this.bitField0_ &= -3;
                if (this.toplistsBuilder_ == null) {
                    this.toplists_ = Collections.emptyList();
                    this.bitField0_ &= -5;
                } else {
                    this.toplistsBuilder_.clear();
                }
                return this;
            }

            @Override
            public Builder clone() {
                return create().mergeTopListCategory(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return TopListMessage.topListCategoryDescriptor;
            }

            @Override
            public TopListCategory getDefaultInstanceForType() {
                return TopListCategory.getDefaultInstance();
            }

            @Override
            public TopListCategory build() {
                TopListCategory result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }

                throw newUninitializedMessageException(result);
            }

            @Override
            public TopListCategory buildPartial() {
                TopListCategory result = new TopListCategory(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.msg_ = this.msg_;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.rescode_ = this.rescode_;
                if (this.toplistsBuilder_ == null) {
                    if ((this.bitField0_ & 0x4) == 4) {
                        this.toplists_ = Collections.unmodifiableList(this.toplists_);
                        this.bitField0_ &= -5;
                    }
                    result.toplists_ = this.toplists_;
                } else {
                    result.toplists_ = this.toplistsBuilder_.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if ((other instanceof TopListCategory)) {
                    return mergeTopListCategory((TopListCategory) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeTopListCategory(TopListCategory other) {
                if ((other == TopListCategory.getDefaultInstance())) return this;

                if (other.hasMsg()) {
                    this.bitField0_ |= 1;
                    this.msg_ = other.msg_;
                    onChanged();
                }
                if (other.hasRescode()) {
                    setRescode(other.getRescode());
                }
                if (this.toplistsBuilder_ == null) {
                    if (!(other.toplists_.isEmpty())) {
                        if (this.toplists_.isEmpty()) {
                            this.toplists_ = other.toplists_;
                            this.bitField0_ &= -5;
                        } else {
                            ensureToplistsIsMutable();
                            this.toplists_.addAll(other.toplists_);
                        }
                        onChanged();
                    }
                } else if (!(other.toplists_.isEmpty())) {
                    if (this.toplistsBuilder_.isEmpty()) {
                        this.toplistsBuilder_.dispose();
                        this.toplistsBuilder_ = null;
                        this.toplists_ = other.toplists_;
                        this.bitField0_ &= -5;
                        this.toplistsBuilder_ =
                                (TopListCategory.alwaysUseFieldBuilders) ?
                                        getToplistsFieldBuilder() : null;
                    } else {
                        this.toplistsBuilder_.addAllMessages(other.toplists_);
                    }
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!(hasRescode())) {
                    return false;
                }

                for (int i = 0; i < getToplistsCount(); i++) {
                    if (!(getToplists(i).isInitialized()))
                    {
                        return false;
                    }

                }

                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
            {
                TopListCategory parsedMessage = null;
                try {
                    parsedMessage = TopListCategory.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (TopListCategory) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeTopListCategory(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasRescode()
            {
                return ((this.bitField0_ & 0x2) == 2);
            }

            public Builder setRescode(int value) {
                this.bitField0_ |= 2;
                this.rescode_ = value;
                onChanged();
                return this;
            }

            private void ensureToplistsIsMutable()
            {
                if ((this.bitField0_ & 0x4) != 4) {
                    this.toplists_ = new ArrayList<>(this.toplists_);
                    this.bitField0_ |= 4;
                }
            }

            public int getToplistsCount() {
                if (this.toplistsBuilder_ == null) {
                    return this.toplists_.size();
                }
                return this.toplistsBuilder_.getCount();
            }

            public TopListMessage.TopList getToplists(int index) {
                if (this.toplistsBuilder_ == null) {
                    return this.toplists_.get(index);
                }
                return this.toplistsBuilder_.getMessage(index);
            }

            private RepeatedFieldBuilder<TopListMessage.TopList, TopListMessage.TopList.Builder, TopListMessage.TopListOrBuilder> getToplistsFieldBuilder()
            {
                if (this.toplistsBuilder_ == null) {
                    this.toplistsBuilder_ = new RepeatedFieldBuilder<>(this.toplists_, (this.bitField0_ & 0x4) == 4, getParentForChildren(), isClean());

                    this.toplists_ = null;
                }

                return this.toplistsBuilder_;
            }

            public boolean hasMsg() {
                return ((this.bitField0_ & 0x1) == 1);
            }

            public String getMsg() {
                return TopListMessage.asString(this.msg_);
            }

            public Builder setMsg(String value) {
                if (value == null) throw new NullPointerException();
                this.bitField0_ |= 1;
                this.msg_ = value;
                onChanged();
                return this;
            }

            public Builder clearMsg() {
                this.bitField0_ &= -2;
                this.msg_ = "";
                onChanged();
                return this;
            }

            public int getRescode() {
                return this.rescode_;
            }

            public Builder clearRescode() {
                this.bitField0_ &= -3;
                this.rescode_ = 0;
                onChanged();
                return this;
            }

            public List<TopListMessage.TopList> getToplistsList() {
                if (this.toplistsBuilder_ == null) {
                    return Collections.unmodifiableList(this.toplists_);
                }
                return this.toplistsBuilder_.getMessageList();
            }

            public Builder setToplists(int index, TopListMessage.TopList value) {
                if (this.toplistsBuilder_ == null) {
                    if (value == null) throw new NullPointerException();
                    ensureToplistsIsMutable();
                    this.toplists_.set(index, value);
                    onChanged();
                } else {
                    this.toplistsBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder addToplists(TopListMessage.TopList value) {
                if (this.toplistsBuilder_ == null) {
                    if (value == null) throw new NullPointerException();
                    ensureToplistsIsMutable();
                    this.toplists_.add(value);
                    onChanged();
                } else {
                    this.toplistsBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder clearToplists() {
                if (this.toplistsBuilder_ == null) {
                    this.toplists_ = Collections.emptyList();
                    this.bitField0_ &= -5;
                    onChanged();
                } else {
                    this.toplistsBuilder_.clear();
                }
                return this;
            }
        }
    }

    public interface TopListCategoryOrBuilder extends MessageOrBuilder
    {
    }

    public interface TopListOrBuilder extends MessageOrBuilder
    {
    }
}
