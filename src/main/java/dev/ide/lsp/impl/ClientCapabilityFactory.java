package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class ClientCapabilityFactory {
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Unpacks the length-prefixed string table from two data blocks, each chunk XOR-masked with a per-block key
    static {
        String[] decoded = new String[58];
        int count = 0;
        String data = "\u0005k\u008c\u009a\u00be";
        int dataLength = "\u0005k\u008c\u009a\u00be"
                .length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 30;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 1;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "(V:]\u00bf\u00d3\u001f\u00bb\u008f\u00d8\r\u00ff\u00b9\u00e3\u00e2q\u00c9\u0018\u001a\u00b62\u00dd\u0081C\u0006v\u008f\u00ec\u00dbK\u00b3\u0001\u00c0\u0008S\u00f1\u00c3{\u0018t\u00cf\u00fb\u000e|/\u0092\u00fbf)\u00fa\u00a8\u00d3[\rv\u00f9\u00ab\u0002\u0085%\u0006q\u00a5\u00de\u00dc\u00c6\u000c\u0007\u0004\u0088+C&\u00ec(\u0006\u00a6y\u00c9\u0017qK\u0001\u00cc\u000f1\u008a\u00e3\u0004\u00fa\u00cb\u009cV\u001f\u0000\u009bg\u00cb\u00c0\u00ff\u00097\u00cff\u008c\u00a0\u00d3q_\u00b3\u0006:\u0016\u00076\u00e9\u00b2\u0006>\u00de0\u00d6\u00f1\u00f1\u0002\u00b3\u001a\u0016\u001a]\u00b4\u00a6a\u00ff\u00ae\u00fel\u00a5-\u001e\u00f3\u00b9\u00f8k$\u0080dn\u00d9%\u0002\u00fa`\u0006B\u00ff\u00bd_E\u00b1\u0002\n\u0009\n\u0097\u00b9,H#\u0005\u00b47\u0019\u009e\u0006\u00a2\rv\u008b\u001a\u00bd\u0010^a\u000eyGd+\u00a3\u00e9\u00a5N\u00b0\u0000E\u00ef\u00a9\u0004M\u000b]{\u00024^\u0008N\u00a8\u000c@\u0007C#G\u0010\u0011 \u008a?q(\u00e5=:\u0085\u008bj\u00ff\u0001\u0005\u00b4\u0015x\u00be\u0012\u00975\u0014\u00cf\u00fflD\u00cf\u0095\u00b5\u00d3oc\u0014\u0004\u00e7\u0011\u0090\u0002#\u0006\r\u001f\u009e\u00f7\u00d9\u00d3\u00f7w\u00e4\u000c\u008dXkS\u0007:\u0015\u00ba\u00b0\u00bd\u00ca\u00a9\u0009 \u0096;\u00b3>\u009f\u0012~\u00a4\u0010\u001a\u0013\u00867V\u00ad\u0009\u009a\u00ad\u0095\u00db@\u000c0y\u001f\u000e!\u00b08\u00c3\n\u00edo\u009eO\u00afo\u009e\nZ\u0001\u00a9\u0002\u0012\u00fb\u0004\u001a+\u00a0\u0088\u0008\u001f\u00b6\u00ce\r\u00ce\u00ba\u00e5\u001c\u0008\u007f\u00f7\u00c2%O\u00bf\u00d5\u00bc\u0005!Z.\u00fcq\u0009\n\u00c3\u00c1\rT\u00e3\u00efY`\u0001D\u0003\n\u00a8Z\u0007\u00d6(\u00d0\u0016\u00a38]\u0002f\u00af\u0006`/!>2\u00d7\u0006B\u00f4\u008c\u00c3: \r\u00e3\u00d6\u008b\u00d7\u0086\u00d1R2\u00e8\u000b\u00e55\u00cb\u0006\u008el\u001c\u00d8\u0002A\u0005\u001f\u00bb\u00c1]\u00e5\u0005)$%}F\u0008\u008b\"\u00be\u0011\rt\u008e\u0008\u0002\u001c\u0095\u0004\u0087\u00a4\u00cf\u00f5\u0003\u00cc\u0082\u001d\u0003`\u001f\u00b0\u0006\u00f4\u00d5\u0085\u00ebj\u00a3";
            dataLength = "(V:]\u00bf\u00d3\u001f\u00bb\u008f\u00d8\r\u00ff\u00b9\u00e3\u00e2q\u00c9\u0018\u001a\u00b62\u00dd\u0081C\u0006v\u008f\u00ec\u00dbK\u00b3\u0001\u00c0\u0008S\u00f1\u00c3{\u0018t\u00cf\u00fb\u000e|/\u0092\u00fbf)\u00fa\u00a8\u00d3[\rv\u00f9\u00ab\u0002\u0085%\u0006q\u00a5\u00de\u00dc\u00c6\u000c\u0007\u0004\u0088+C&\u00ec(\u0006\u00a6y\u00c9\u0017qK\u0001\u00cc\u000f1\u008a\u00e3\u0004\u00fa\u00cb\u009cV\u001f\u0000\u009bg\u00cb\u00c0\u00ff\u00097\u00cff\u008c\u00a0\u00d3q_\u00b3\u0006:\u0016\u00076\u00e9\u00b2\u0006>\u00de0\u00d6\u00f1\u00f1\u0002\u00b3\u001a\u0016\u001a]\u00b4\u00a6a\u00ff\u00ae\u00fel\u00a5-\u001e\u00f3\u00b9\u00f8k$\u0080dn\u00d9%\u0002\u00fa`\u0006B\u00ff\u00bd_E\u00b1\u0002\n\u0009\n\u0097\u00b9,H#\u0005\u00b47\u0019\u009e\u0006\u00a2\rv\u008b\u001a\u00bd\u0010^a\u000eyGd+\u00a3\u00e9\u00a5N\u00b0\u0000E\u00ef\u00a9\u0004M\u000b]{\u00024^\u0008N\u00a8\u000c@\u0007C#G\u0010\u0011 \u008a?q(\u00e5=:\u0085\u008bj\u00ff\u0001\u0005\u00b4\u0015x\u00be\u0012\u00975\u0014\u00cf\u00fflD\u00cf\u0095\u00b5\u00d3oc\u0014\u0004\u00e7\u0011\u0090\u0002#\u0006\r\u001f\u009e\u00f7\u00d9\u00d3\u00f7w\u00e4\u000c\u008dXkS\u0007:\u0015\u00ba\u00b0\u00bd\u00ca\u00a9\u0009 \u0096;\u00b3>\u009f\u0012~\u00a4\u0010\u001a\u0013\u00867V\u00ad\u0009\u009a\u00ad\u0095\u00db@\u000c0y\u001f\u000e!\u00b08\u00c3\n\u00edo\u009eO\u00afo\u009e\nZ\u0001\u00a9\u0002\u0012\u00fb\u0004\u001a+\u00a0\u0088\u0008\u001f\u00b6\u00ce\r\u00ce\u00ba\u00e5\u001c\u0008\u007f\u00f7\u00c2%O\u00bf\u00d5\u00bc\u0005!Z.\u00fcq\u0009\n\u00c3\u00c1\rT\u00e3\u00efY`\u0001D\u0003\n\u00a8Z\u0007\u00d6(\u00d0\u0016\u00a38]\u0002f\u00af\u0006`/!>2\u00d7\u0006B\u00f4\u008c\u00c3: \r\u00e3\u00d6\u008b\u00d7\u0086\u00d1R2\u00e8\u000b\u00e55\u00cb\u0006\u008el\u001c\u00d8\u0002A\u0005\u001f\u00bb\u00c1]\u00e5\u0005)$%}F\u0008\u008b\"\u00be\u0011\rt\u008e\u0008\u0002\u001c\u0095\u0004\u0087\u00a4\u00cf\u00f5\u0003\u00cc\u0082\u001d\u0003`\u001f\u00b0\u0006\u00f4\u00d5\u0085\u00ebj\u00a3"
                    .length();
            chunkLength = '\n';
            position = -1;
            key = 93;
            secondBlock = true;
        }
        encodedStrings = decoded;
        decodedStrings = new String[58];
    }

    public static final ClientCapabilities createClientCapabilities() {
        ClientCapabilities clientCapabilities = new ClientCapabilities(
                createWorkspaceCapabilities(),
                createTextDocumentCapabilities(),
                createWindowCapabilities(),
                null
        );
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(CollectionsKt.listOf(decrypt(6634, 21040), decrypt(6606, 8636), decrypt(6655, -1912)));
        general.setRegularExpressions(new RegularExpressionsCapabilities(decrypt(6653, 19484), decrypt(6642, 17012)));
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        MarkdownCapabilities markdown = new MarkdownCapabilities(decrypt(6610, -3608), decrypt(6646, 17615));
        markdown.setAllowedTags(CollectionsKt.listOf(decrypt(6636, -15975), decrypt(6625, 21413), decrypt(6616, -25352), decrypt(6628, 6941), decrypt(6603, 19528), decrypt(6647, -7096), decrypt(6633, 8778), decrypt(6609, -18110), decrypt(6614, 17221), decrypt(6644, 4747), decrypt(6652, 15148), decrypt(6607, -5067), decrypt(6612, 17248), decrypt(6629, -32347), decrypt(6632, 29889), "", decrypt(6623, 1287), decrypt(6596, -8724), decrypt(6601, 13539), decrypt(6638, 319), "", decrypt(6615, 6321), decrypt(6651, 28926), decrypt(6648, 1788), decrypt(6617, -23896)));
        general.setMarkdown(markdown);
        clientCapabilities.setGeneral(general);
        return clientCapabilities;
    }

    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        workspace.setApplyEdit(true);
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);
        workspace.setConfiguration(true);
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        workspace.setFileOperations(fileOperations);
        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        workspace.setInlayHint(inlayHint);
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityKindLists.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decrypt(6650, -8715))));
        workspace.setSymbol(symbol);
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(decrypt(6639, -20525), decrypt(6597, -32664), decrypt(6605, 30425)));
        workspaceEdit.setFailureHandling(decrypt(6624, 23998));
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        workspace.setWorkspaceFolders(true);
        return workspace;
    }

    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decrypt(6602, -30285))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf("", decrypt(6649, 28316), decrypt(6630, -22513), decrypt(6621, 30119), decrypt(6640, 13079), decrypt(6635, -25026), decrypt(6643, -9626), decrypt(6637, -18008), decrypt(6604, 20784)));
        codeActionLiteralSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
        textDocument.setCodeAction(codeAction);
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(decrypt(6620, -26003), decrypt(6631, -23089))));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityKindLists.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(decrypt(6613, 15045), decrypt(6619, -14830)));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decrypt(6626, 3021))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);
        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);
        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityKindLists.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityKindLists.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(CollectionsKt.listOf(decrypt(6627, 16278), decrypt(6645, -12915), decrypt(6611, -17438)));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        textDocument.setFoldingRange(foldingRange);
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(false);
        textDocument.setOnTypeFormatting(onTypeFormatting);
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        hover.setContentFormat(CollectionsKt.listOf(decrypt(6618, 10708), decrypt(6641, 19696)));
        textDocument.setHover(hover);
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(decrypt(6654, 23904), decrypt(6622, -25528), decrypt(6608, 32489))));
        textDocument.setInlayHint(inlayHint);
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(decrypt(6641, 19696), decrypt(6618, 10708)));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);
        DiagnosticCapabilities diagnostic = new DiagnosticCapabilities();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        textDocument.setDiagnostic(diagnostic);
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityKindLists.diagnosticTags)));
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        LinkedEditingRangeCapabilities linkedEditingRange1 = new LinkedEditingRangeCapabilities();
        linkedEditingRange1.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange1);
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull fullRequest = new SemanticTokensClientCapabilitiesRequestsFull();
        fullRequest.setDelta(true);
        requests.setFull(Either.forRight(fullRequest));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decrypt(6600, 28192)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();
        window.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);
        return window;
    }

    // Lazily decodes and caches the table entry selected by id, keyed by the two bytes of seed
    private static String decrypt(int id, int seed) {
        int index = (id ^ 6652) & 0xFFFF;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int token;
            switch (chars[0] & 0xFF) {
                case 0:
                    token = 0x1D;
                    break;
                case 1:
                    token = 0xDF;
                    break;
                case 2:
                    token = 0xBE;
                    break;
                case 3:
                    token = 0xE0;
                    break;
                case 4:
                    token = 0xDB;
                    break;
                case 5:
                    token = 0xC4;
                    break;
                case 6:
                    token = 0x78;
                    break;
                case 7:
                    token = 0x20;
                    break;
                case 8:
                    token = 0x50;
                    break;
                case 9:
                    token = 0x18;
                    break;
                case 10:
                    token = 0xD1;
                    break;
                case 11:
                    token = 0xB4;
                    break;
                case 12:
                    token = 0x04;
                    break;
                case 13:
                    token = 0xE7;
                    break;
                case 14:
                    token = 0x83;
                    break;
                case 15:
                    token = 0x45;
                    break;
                case 16:
                    token = 0x2C;
                    break;
                case 17:
                    token = 0x82;
                    break;
                case 18:
                    token = 0x05;
                    break;
                case 19:
                    token = 0x4E;
                    break;
                case 20:
                    token = 0x6A;
                    break;
                case 21:
                    token = 0x54;
                    break;
                case 22:
                    token = 0x21;
                    break;
                case 23:
                    token = 0x3F;
                    break;
                case 24:
                    token = 0x39;
                    break;
                case 25:
                    token = 0xCC;
                    break;
                case 26:
                    token = 0x96;
                    break;
                case 27:
                    token = 0x85;
                    break;
                case 28:
                    token = 0xBC;
                    break;
                case 29:
                    token = 0xA8;
                    break;
                case 30:
                    token = 0x10;
                    break;
                case 31:
                    token = 0x1A;
                    break;
                case 32:
                    token = 0xF5;
                    break;
                case 33:
                    token = 0x5F;
                    break;
                case 34:
                    token = 0xFD;
                    break;
                case 35:
                    token = 0x61;
                    break;
                case 36:
                    token = 0x46;
                    break;
                case 37:
                    token = 0x8A;
                    break;
                case 38:
                    token = 0x6F;
                    break;
                case 39:
                    token = 0xFC;
                    break;
                case 40:
                    token = 0x4C;
                    break;
                case 41:
                    token = 0xB1;
                    break;
                case 42:
                    token = 0xEA;
                    break;
                case 43:
                    token = 0x87;
                    break;
                case 44:
                    token = 0x24;
                    break;
                case 45:
                    token = 0x9B;
                    break;
                case 46:
                    token = 0x9A;
                    break;
                case 47:
                    token = 0xD9;
                    break;
                case 48:
                    token = 0x9F;
                    break;
                case 49:
                    token = 0xB2;
                    break;
                case 50:
                    token = 0xBB;
                    break;
                case 51:
                    token = 0x76;
                    break;
                case 52:
                    token = 0xC1;
                    break;
                case 53:
                    token = 0xAD;
                    break;
                case 54:
                    token = 0x63;
                    break;
                case 55:
                    token = 0xCB;
                    break;
                case 56:
                    token = 0x47;
                    break;
                case 57:
                    token = 0xF7;
                    break;
                case 58:
                    token = 0xD6;
                    break;
                case 59:
                    token = 0xC9;
                    break;
                case 60:
                    token = 0x66;
                    break;
                case 61:
                    token = 0x7B;
                    break;
                case 62:
                    token = 0xA6;
                    break;
                case 63:
                    token = 0x8F;
                    break;
                case 64:
                    token = 0xA9;
                    break;
                case 65:
                    token = 0xF2;
                    break;
                case 66:
                    token = 0x4D;
                    break;
                case 67:
                    token = 0xBF;
                    break;
                case 68:
                    token = 0x1C;
                    break;
                case 69:
                    token = 0x3C;
                    break;
                case 70:
                    token = 0xA0;
                    break;
                case 71:
                    token = 0x2B;
                    break;
                case 72:
                    token = 0xB6;
                    break;
                case 73:
                    token = 0x95;
                    break;
                case 74:
                    token = 0x13;
                    break;
                case 75:
                    token = 0xE9;
                    break;
                case 76:
                    token = 0xC7;
                    break;
                case 77:
                    token = 0x52;
                    break;
                case 78:
                    token = 0x15;
                    break;
                case 79:
                    token = 0x79;
                    break;
                case 80:
                    token = 0xB9;
                    break;
                case 81:
                    token = 0xA7;
                    break;
                case 82:
                    token = 0x84;
                    break;
                case 83:
                    token = 0xD4;
                    break;
                case 84:
                    token = 0x9E;
                    break;
                case 85:
                    token = 0x36;
                    break;
                case 86:
                    token = 0x2E;
                    break;
                case 87:
                    token = 0x01;
                    break;
                case 88:
                    token = 0x58;
                    break;
                case 89:
                    token = 0x3A;
                    break;
                case 90:
                    token = 0x59;
                    break;
                case 91:
                    token = 0xF1;
                    break;
                case 92:
                    token = 0xDA;
                    break;
                case 93:
                    token = 0x5D;
                    break;
                case 94:
                    token = 0x33;
                    break;
                case 95:
                    token = 0x57;
                    break;
                case 96:
                    token = 0x53;
                    break;
                case 97:
                    token = 0x1B;
                    break;
                case 98:
                    token = 0xFF;
                    break;
                case 99:
                    token = 0xAA;
                    break;
                case 100:
                    token = 0xA2;
                    break;
                case 101:
                    token = 0xED;
                    break;
                case 102:
                    token = 0xA4;
                    break;
                case 103:
                    token = 0x51;
                    break;
                case 104:
                    token = 0x3B;
                    break;
                case 105:
                    token = 0xDC;
                    break;
                case 106:
                    token = 0x0E;
                    break;
                case 107:
                    token = 0xF6;
                    break;
                case 108:
                    token = 0x75;
                    break;
                case 109:
                    token = 0x65;
                    break;
                case 110:
                    token = 0xC6;
                    break;
                case 111:
                    token = 0xEE;
                    break;
                case 112:
                    token = 0xD2;
                    break;
                case 113:
                    token = 0xC2;
                    break;
                case 114:
                    token = 0x3E;
                    break;
                case 115:
                    token = 0xE4;
                    break;
                case 116:
                    token = 0x68;
                    break;
                case 117:
                    token = 0xC0;
                    break;
                case 118:
                    token = 0x6C;
                    break;
                case 119:
                    token = 0x7E;
                    break;
                case 120:
                    token = 0x9D;
                    break;
                case 121:
                    token = 0xFE;
                    break;
                case 122:
                    token = 0x28;
                    break;
                case 123:
                    token = 0x29;
                    break;
                case 124:
                    token = 0x4A;
                    break;
                case 125:
                    token = 0x56;
                    break;
                case 126:
                    token = 0x31;
                    break;
                case 127:
                    token = 0x8E;
                    break;
                case 128:
                    token = 0xF9;
                    break;
                case 129:
                    token = 0x42;
                    break;
                case 130:
                    token = 0x0F;
                    break;
                case 131:
                    token = 0x6E;
                    break;
                case 132:
                    token = 0x19;
                    break;
                case 133:
                    token = 0x23;
                    break;
                case 134:
                    token = 0x7A;
                    break;
                case 135:
                    token = 0x00;
                    break;
                case 136:
                    token = 0x17;
                    break;
                case 137:
                    token = 0x0C;
                    break;
                case 138:
                    token = 0x11;
                    break;
                case 139:
                    token = 0xB7;
                    break;
                case 140:
                    token = 0x06;
                    break;
                case 141:
                    token = 0x69;
                    break;
                case 142:
                    token = 0x35;
                    break;
                case 143:
                    token = 0xCE;
                    break;
                case 144:
                    token = 0x22;
                    break;
                case 145:
                    token = 0x6B;
                    break;
                case 146:
                    token = 0x92;
                    break;
                case 147:
                    token = 0xD0;
                    break;
                case 148:
                    token = 0x97;
                    break;
                case 149:
                    token = 0x27;
                    break;
                case 150:
                    token = 0x88;
                    break;
                case 151:
                    token = 0xF0;
                    break;
                case 152:
                    token = 0x43;
                    break;
                case 153:
                    token = 0x03;
                    break;
                case 154:
                    token = 0xA5;
                    break;
                case 155:
                    token = 0xD5;
                    break;
                case 156:
                    token = 0xF4;
                    break;
                case 157:
                    token = 0x7C;
                    break;
                case 158:
                    token = 0xDD;
                    break;
                case 159:
                    token = 0xAF;
                    break;
                case 160:
                    token = 0x08;
                    break;
                case 161:
                    token = 0xAB;
                    break;
                case 162:
                    token = 0x09;
                    break;
                case 163:
                    token = 0x07;
                    break;
                case 164:
                    token = 0x48;
                    break;
                case 165:
                    token = 0x02;
                    break;
                case 166:
                    token = 0xEF;
                    break;
                case 167:
                    token = 0x4B;
                    break;
                case 168:
                    token = 0x86;
                    break;
                case 169:
                    token = 0x3D;
                    break;
                case 170:
                    token = 0x55;
                    break;
                case 171:
                    token = 0xE5;
                    break;
                case 172:
                    token = 0x16;
                    break;
                case 173:
                    token = 0x80;
                    break;
                case 174:
                    token = 0x67;
                    break;
                case 175:
                    token = 0x1F;
                    break;
                case 176:
                    token = 0xA3;
                    break;
                case 177:
                    token = 0x91;
                    break;
                case 178:
                    token = 0x5E;
                    break;
                case 179:
                    token = 0xF8;
                    break;
                case 180:
                    token = 0xBA;
                    break;
                case 181:
                    token = 0x64;
                    break;
                case 182:
                    token = 0x9C;
                    break;
                case 183:
                    token = 0x0B;
                    break;
                case 184:
                    token = 0xB0;
                    break;
                case 185:
                    token = 0xC8;
                    break;
                case 186:
                    token = 0x94;
                    break;
                case 187:
                    token = 0x71;
                    break;
                case 188:
                    token = 0x1E;
                    break;
                case 189:
                    token = 0x30;
                    break;
                case 190:
                    token = 0x62;
                    break;
                case 191:
                    token = 0xFB;
                    break;
                case 192:
                    token = 0xB3;
                    break;
                case 193:
                    token = 0x8C;
                    break;
                case 194:
                    token = 0x32;
                    break;
                case 195:
                    token = 0x0A;
                    break;
                case 196:
                    token = 0xAE;
                    break;
                case 197:
                    token = 0x2D;
                    break;
                case 198:
                    token = 0xE3;
                    break;
                case 199:
                    token = 0xD8;
                    break;
                case 200:
                    token = 0xDE;
                    break;
                case 201:
                    token = 0xE8;
                    break;
                case 202:
                    token = 0x26;
                    break;
                case 203:
                    token = 0x89;
                    break;
                case 204:
                    token = 0xF3;
                    break;
                case 205:
                    token = 0x7F;
                    break;
                case 206:
                    token = 0xEB;
                    break;
                case 207:
                    token = 0x74;
                    break;
                case 208:
                    token = 0x70;
                    break;
                case 209:
                    token = 0xE1;
                    break;
                case 210:
                    token = 0x72;
                    break;
                case 211:
                    token = 0xA1;
                    break;
                case 212:
                    token = 0x34;
                    break;
                case 213:
                    token = 0xCF;
                    break;
                case 214:
                    token = 0x8B;
                    break;
                case 215:
                    token = 0xBD;
                    break;
                case 216:
                    token = 0xAC;
                    break;
                case 217:
                    token = 0x90;
                    break;
                case 218:
                    token = 0xC5;
                    break;
                case 219:
                    token = 0xCD;
                    break;
                case 220:
                    token = 0xB5;
                    break;
                case 221:
                    token = 0xD7;
                    break;
                case 222:
                    token = 0xE6;
                    break;
                case 223:
                    token = 0x81;
                    break;
                case 224:
                    token = 0xB8;
                    break;
                case 225:
                    token = 0x0D;
                    break;
                case 226:
                    token = 0xC3;
                    break;
                case 227:
                    token = 0xEC;
                    break;
                case 228:
                    token = 0x44;
                    break;
                case 229:
                    token = 0x2F;
                    break;
                case 230:
                    token = 0x25;
                    break;
                case 231:
                    token = 0x5C;
                    break;
                case 232:
                    token = 0x7D;
                    break;
                case 233:
                    token = 0xE2;
                    break;
                case 234:
                    token = 0x41;
                    break;
                case 235:
                    token = 0x40;
                    break;
                case 236:
                    token = 0x77;
                    break;
                case 237:
                    token = 0x14;
                    break;
                case 238:
                    token = 0x93;
                    break;
                case 239:
                    token = 0xFA;
                    break;
                case 240:
                    token = 0x98;
                    break;
                case 241:
                    token = 0xCA;
                    break;
                case 242:
                    token = 0x73;
                    break;
                case 243:
                    token = 0x8D;
                    break;
                case 244:
                    token = 0x5A;
                    break;
                case 245:
                    token = 0xD3;
                    break;
                case 246:
                    token = 0x38;
                    break;
                case 247:
                    token = 0x6D;
                    break;
                case 248:
                    token = 0x99;
                    break;
                case 249:
                    token = 0x4F;
                    break;
                case 250:
                    token = 0x5B;
                    break;
                case 251:
                    token = 0x2A;
                    break;
                case 252:
                    token = 0x37;
                    break;
                case 253:
                    token = 0x12;
                    break;
                case 254:
                    token = 0x49;
                    break;
                default:
                    token = 0x60;
                    break;
            }
            int baseByte = token;
            int evenKey = (seed & 0xFF) - baseByte;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xFFFF) >>> 8) - baseByte;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = (((evenKey << 5) | (evenKey >>> 3)) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = (((oddKey << 5) | (oddKey >>> 3)) ^ chars[i]) & 0xFF;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
